package com.ralratra.helper.web;

import android.support.v4.util.Pair;

import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes the "h" signature of a script request: HmacSHA256 with a fixed key, in lower-case hex,
 * over "METHOD\nURL\nk1=v1&k2=v2..." (the URL without query, the values not encoded, the
 * parameters in list order).
 */
class HmacMaker {
    private static final String KEY = "ralratra-scripts-version-18";

    String make(String url, String method, List<Pair<String, String>> urlParameters) {
        StringBuilder data = new StringBuilder(method).append('\n').append(url).append('\n');
        for (int i = 0; i < urlParameters.size(); ++i) {
            data.append(i == 0 ? "" : "&").append(urlParameters.get(i).first).append('=')
                .append(urlParameters.get(i).second);
        }

        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY.getBytes("UTF-8"), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.toString().getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
