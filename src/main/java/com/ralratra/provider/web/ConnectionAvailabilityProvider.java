/*
 * Answers whether the device currently has a connected mobile, Wi-Fi or Ethernet network, using
 * the system ConnectivityManager held by a lazily created singleton.
 */
package com.ralratra.provider.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * This singleton class determines the instantaneous availability of internet connection
 */
public
class ConnectionAvailabilityProvider
{
    // in-class variables
    private static ConnectionAvailabilityProvider instance;

    private ConnectivityManager connectivityManager;

    // in-class methods
    public
    static synchronized
    ConnectionAvailabilityProvider getInstance(Context callerApplicationContext)
    {
        if(instance == null)
        {
            instance = new ConnectionAvailabilityProvider(callerApplicationContext);
        }

        return instance;
    }

    public
    boolean isConnectionAvailable()
    {
        boolean isConnected = false;

        // The three types are checked in order and the method returns true at the first CONNECTED
        // one. A type the device lacks gives null and is skipped, so with none connected the
        // result stays false.
        int[] types = { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET };

        for(int type : types)
        {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(type);

            if(networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED)
            {
                isConnected = true;

                break;
            }
        }

        return isConnected;
    }

    // in-class constructors
    private
    ConnectionAvailabilityProvider(Context callerApplicationContext)
    {
        // Taken from the application context so the singleton holds no activity.
        connectivityManager = (ConnectivityManager) callerApplicationContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
