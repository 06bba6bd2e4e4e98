package com.ralratra.provider.web;

import android.content.Context;

import com.ralratra.helper.group.CloseManager;
import com.ralratra.mixin.Closeable;
import com.ralratra.provider.FileBackedProvider;

/**
 * This is a persistent store of information about most recent information uploads to a server and downloads from a server
 * @see com.ralratra.helper.group.CloseManager
 * @see com.ralratra.mixin.Closeable
 * @see com.ralratra.provider.FileBackedProvider
 */
abstract public
class ClientServerPeriodicInteractionStateProvider
    extends FileBackedProvider
    implements Closeable
{
    // in-class constructors
    protected
    ClientServerPeriodicInteractionStateProvider(Context callerApplicationContext)
    {
        // Every subclass is registered with CloseManager on construction. Each subclass's close()
        // only clears its own singleton.
        super(callerApplicationContext);

        CloseManager.getInstance().add(this);
    }
}
