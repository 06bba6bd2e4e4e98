// Stand-in for the VK SDK's VKAccessToken: an opaque token the stand-in issues on authorization.
package com.vk.sdk;

public final class VKAccessToken {
}
