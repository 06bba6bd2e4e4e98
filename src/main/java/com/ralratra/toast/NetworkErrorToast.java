/*
 * Builds a short-duration toast showing the network error string; the caller must show it.
 */
package com.ralratra.toast;

import android.content.Context;
import android.widget.Toast;

import com.ralratra.R;

public class NetworkErrorToast {

    public static Toast make(Context context) {
        return Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT);
    }
}
