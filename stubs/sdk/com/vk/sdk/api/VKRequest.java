// Stand-in for the VK SDK's VKRequest: a call answered later on the main thread by the stand-in SDK's data.
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

public class VKRequest {

    public abstract static class VKRequestListener {

        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }

    public boolean secure = true;
    public boolean useSystemLanguage = true;

    private final Supplier<Object> answer;

    /** answer gives the parsed model, or null when the call fails. */
    public VKRequest(Supplier<Object> answer) {
        this.answer = answer;
    }

    public void executeWithListener(final VKRequestListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Object model = answer.get();
            if (model == null) {
                listener.onError(new VKError("user authorization failed"));
            } else {
                VKResponse response = new VKResponse();
                response.parsedModel = model;
                listener.onComplete(response);
            }
        });
    }
}
