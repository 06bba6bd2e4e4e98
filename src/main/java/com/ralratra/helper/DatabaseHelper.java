/*
 * Opens one SQLite database per process for the current user, builds its five tables the first
 * time that database is created, and registers with CloseManager so a close drops the cached
 * instance.
 */
package com.ralratra.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralratra.helper.group.CloseManager;
import com.ralratra.mixin.Closeable;
import com.ralratra.provider.AuthorizationInformationProvider;

/**
 * One database per user: the name embeds the authorized user id read on first use, e.g. user 42
 * opens "ralratraDatabaseFor42". The cached instance keeps that name until it is closed.
 */
public class DatabaseHelper extends SQLiteOpenHelper implements Closeable {
    private static DatabaseHelper instance;

    /**
     * The user id is read only while no instance is cached, so a different user's database is
     * opened only after close has run.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            AuthorizationInformationProvider authorizationInformationProvider = AuthorizationInformationProvider
                    .getInstance(context);
            int authorizedUserId = authorizationInformationProvider.getAuthorizedUserId();
            instance = new DatabaseHelper(context.getApplicationContext(),
                    String.format("ralratraDatabaseFor%d", authorizedUserId));
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // All five tables are plain column lists with no keys or constraints, so uniqueness of
        // rows such as users by id is not enforced by the schema.
        database.execSQL("CREATE TABLE users (" + "id integer," + "name text," + "gender integer," + "birthDate text " + ");");
        database.execSQL("CREATE TABLE usersInterests (" + "userId integer," + "interest integer " + ");");
        database.execSQL("CREATE TABLE messages (" + "id integer," + "senderId integer," + "meetingId integer,"
                + "messageText text," + "creationTime integer " + ");");
        database.execSQL("CREATE TABLE meetings (" + "id integer," + "submitter integer," + "activityId integer,"
                + "details text," + "placeLatitude real," + "placeLongitude real," + "neededCompanionsCount integer,"
                + "startTime integer," + "creationTime integer " + ");");
        database.execSQL("CREATE TABLE mapCameraPositions (" + "mapId integer," + "latitude real," + "longitude real,"
                + "zoom real," + "bearing real," + "tilt real " + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Clearing instance makes the next getInstance read the authorized user id again and open that
     * user's database.
     */
    @Override
    public synchronized void close() {
        super.close();

        instance = null;
    }

    private DatabaseHelper(Context context, String databaseName) {
        // The schema version is 1, so onCreate runs once per database file.
        super(context, databaseName, null, 1);

        // Each new instance registers itself, so an instance built after a close is closed again
        // at the next session end.
        CloseManager closeManager = CloseManager.getInstance();
        closeManager.add(this);
    }
}
