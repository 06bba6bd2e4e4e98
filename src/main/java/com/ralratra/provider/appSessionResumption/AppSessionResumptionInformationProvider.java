/*
 * Holds, as a single lazily created instance, an integer resumption time and a resumed flag for
 * the app session, and persists only the time through the object stream hooks of its file-backed
 * superclass. The constructor registers the instance with CloseManager, and close() drops the
 * static reference so the next getInstance call builds a fresh one.
 */
package com.ralratra.provider.appSessionResumption;

import android.content.Context;

import com.ralratra.helper.group.CloseManager;
import com.ralratra.mixin.Closeable;
import com.ralratra.provider.FileBackedProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AppSessionResumptionInformationProvider extends FileBackedProvider implements Closeable {

    private static AppSessionResumptionInformationProvider instance;

    private int resumptionTime;
    /**
     * Kept in memory only; neither stream hook reads or writes it.
     */
    private boolean resumed;

    public static synchronized AppSessionResumptionInformationProvider getInstance(Context context) {
        if (instance == null) {
            instance = new AppSessionResumptionInformationProvider(context);
        }

        return instance;
    }

    public void setResumptionTime(int resumptionTime) {
        this.resumptionTime = resumptionTime;
    }

    public int getResumptionTime() {
        return resumptionTime;
    }

    public void setResumed(boolean resumed) {
        this.resumed = resumed;
    }

    public boolean isResumed() {
        return resumed;
    }

    @Override
    protected String getName() {
        return "appSessionResumptionInformation";
    }

    @Override
    protected void onInputStreamOpened(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        // Must stay in step with onOutputStreamOpened: one int read for the one int written.
        resumptionTime = objectInputStream.readInt();
    }

    @Override
    protected void onOutputStreamOpened(ObjectOutputStream objectOutputStream) throws IOException {
        objectOutputStream.writeInt(resumptionTime);
    }

    @Override
    public void close() {
        instance = null;
    }

    private AppSessionResumptionInformationProvider(Context context) {
        super(context);
        CloseManager.getInstance().add(this);
    }

}
