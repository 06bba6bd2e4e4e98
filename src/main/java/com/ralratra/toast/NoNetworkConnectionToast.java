/*
 * Builds a short-duration toast showing the no-network-connection string; the caller must still
 * show it.
 */
package com.ralratra.toast;

import android.content.Context;
import android.widget.Toast;

import com.ralratra.R;

public class NoNetworkConnectionToast {

    public static Toast make(Context context) {
        return Toast.makeText(context, R.string.no_network_connection, Toast.LENGTH_SHORT);
    }
}
