// Stand-in for the VK SDK's VKError: why a VK call or authorization failed.
package com.vk.sdk.api;

public class VKError {

    private final String reason;

    public VKError(String reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        return "VKError (" + reason + ")";
    }
}
