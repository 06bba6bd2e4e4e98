/*
 * Holds the last uploaded app session resumption time and the last uploaded latitude and
 * longitude, persisted through FileBackedProvider as an int followed by two doubles. The values
 * live in fields with plain setters and getters, and reading and writing use the same field order.
 * close clears only the static reference, so the next getInstance constructs a new instance.
 */
package com.ralratra.provider.web;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This singleton class is a persistent store of information about most recent uploads of sessions and uploads of coordinates
 * @see com.ralratra.helper.group.CloseManager
 */
public
class UploadStateProvider
    extends ClientServerPeriodicInteractionStateProvider
{
    // in-class variables
    private static UploadStateProvider instance;

    /**
     * Defaults to 0, as do both coordinates, until set or read from storage; a stored 0.0, 0.0
     * pair looks the same as never having uploaded.
     */
    private int lastUploadedAppSessionResumptionTime;

    private double lastUploadedLocationLatitude;

    private double lastUploadedLocationLongitude;

    // in-class methods
    public
    static synchronized
    UploadStateProvider getInstance(Context callerApplicationContext)
    {
        if(instance == null)
        {
            instance = new UploadStateProvider(callerApplicationContext);
        }

        return instance;
    }

    public
    void setLastUploadedAppSessionResumptionTime(int callerLastUploadedAppSessionResumptionTime)
    {
        lastUploadedAppSessionResumptionTime = callerLastUploadedAppSessionResumptionTime;
    }

    public
    int getLastUploadedAppSessionResumptionTime()
    {
        return lastUploadedAppSessionResumptionTime;
    }

    /**
     * Latitude and longitude are set separately, so both must be set for the stored pair to
     * describe one location.
     */
    public
    void setLastUploadedLocationLatitude(double callerLastUploadedLocationLatitude)
    {
        lastUploadedLocationLatitude = callerLastUploadedLocationLatitude;
    }

    public
    double getLastUploadedLocationLatitude()
    {
        return lastUploadedLocationLatitude;
    }

    public
    void setLastUploadedLocationLongitude(double callerLastUploadedLocationLongitude)
    {
        lastUploadedLocationLongitude = callerLastUploadedLocationLongitude;
    }

    public
    double getLastUploadedLocationLongitude()
    {
        return lastUploadedLocationLongitude;
    }

    @Override
    protected
    String getName()
    {
        return "uploadState";
    }

    @Override
    protected
    void onInputStreamOpened(ObjectInputStream inputStream)
        throws IOException
        ,      ClassNotFoundException
    {
        // The int, double, double order must stay in step with onOutputStreamOpened; reading in
        // another order would mix up the values.
        lastUploadedAppSessionResumptionTime = inputStream.readInt();

        lastUploadedLocationLatitude = inputStream.readDouble();

        lastUploadedLocationLongitude = inputStream.readDouble();
    }

    @Override
    protected
    void onOutputStreamOpened(ObjectOutputStream outputStream)
        throws IOException
    {
        outputStream.writeInt(lastUploadedAppSessionResumptionTime);

        outputStream.writeDouble(lastUploadedLocationLatitude);

        outputStream.writeDouble(lastUploadedLocationLongitude);
    }

    @Override
    public
    void close()
    {
        instance = null;
    }

    // in-class constructors
    private
    UploadStateProvider(Context callerApplicationContext)
    {
        super(callerApplicationContext);
    }
}
