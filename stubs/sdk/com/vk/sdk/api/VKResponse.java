// Stand-in for the VK SDK's VKResponse: a call's parsed answer.
package com.vk.sdk.api;

public class VKResponse {

    public Object parsedModel;
}
