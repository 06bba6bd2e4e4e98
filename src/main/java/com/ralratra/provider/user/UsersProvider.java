/*
 * Supplies User objects by id from three tiers in turn: an in-memory map, the local SQLite tables
 * users and usersInterests, and then the server. Changes are not written straight to the database.
 * add, update and get record ids in two pending lists, and persist, which is registered with
 * PersistenceManager, applies the deletions first and then inserts the cached objects. The pending
 * lists also keep entries out of memory trimming, so persist still finds them in the cache. One
 * instance is shared until close, and it reads the signed-in user's id and token once at
 * construction.
 */
package com.ralratra.provider.user;

import android.content.ComponentCallbacks2;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.Pair;

import com.ralratra.helper.DatabaseHelper;
import com.ralratra.helper.group.CloseManager;
import com.ralratra.helper.group.MemoryTrimManager;
import com.ralratra.helper.group.PersistenceManager;
import com.ralratra.helper.memory.MapTrimmer;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.mixin.Closeable;
import com.ralratra.mixin.Persistable;
import com.ralratra.primaryObject.User;
import com.ralratra.provider.AuthorizationInformationProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersProvider implements ComponentCallbacks2, Closeable, Persistable {
    private static UsersProvider instance;

    private int authorizedUserId;
    private String authorizationToken;
    /**
     * Holds every user fetched or added while this instance lives, keyed by id; persist writes
     * user rows from here, not from the arguments given to add or update.
     */
    private Map<Integer, User> cache;
    private MapTrimmer<Integer, User> mapTrimmer;
    private List<Integer> toBeRemovedFromPersistentStoreUsers;
    private List<Integer> toBeAddedInPersistentStoreUsers;
    private DatabaseHelper databaseHelper;

    public static synchronized UsersProvider getInstance(Context context) {
        if (instance == null) {
            instance = new UsersProvider(context);
        }

        return instance;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onTrimMemory(int level) {
        // Levels are the ComponentCallbacks2 constants, so for example TRIM_MEMORY_COMPLETE (80)
        // is passed on as 0.8.
        mapTrimmer.trim(level / 100F);
    }

    public void add(User user) {
        int userId = user.getId();

        cache.put(userId, user);
        // Only an insertion is queued, unlike update, which also queues a deletion of the stored
        // rows.
        toBeAddedInPersistentStoreUsers.add(userId);
    }

    /**
     * Only the argument's id is used: persist writes back whatever object the cache holds under
     * that id, so the changes must be on that object. Each id is queued at most once in each list,
     * so updating user 7 twice before persist still costs one delete and one insert.
     */
    public void update(User user) {
        int userId = user.getId();

        if (!toBeRemovedFromPersistentStoreUsers.contains(userId)) {
            toBeRemovedFromPersistentStoreUsers.add(userId);
        }

        if (!toBeAddedInPersistentStoreUsers.contains(userId)) {
            toBeAddedInPersistentStoreUsers.add(userId);
        }
    }

    /**
     * A cache hit returns at once. A database hit is cached but not queued, because its rows
     * already exist. A server result is both cached and queued for insertion. A user found nowhere
     * returns null, and nothing is cached.
     */
    public User get(int userId) {
        User user = getFromCache(userId);
        if (user == null) {
            user = getFromLocalStorage(userId);
            if (user == null) {
                user = getFromWeb(userId);
                if (user != null) {
                    toBeAddedInPersistentStoreUsers.add(userId);
                }
            }

            if (user != null) {
                cache.put(userId, user);
            }
        }

        return user;
    }

    @Override
    public void persist() {
        // Deletions run before insertions, so an updated user's old users row and all its interest
        // rows are gone before the current object is written again.
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        for (int userId : toBeRemovedFromPersistentStoreUsers) {
            removeFromPersistentMemory(userId, database);
        }
        toBeRemovedFromPersistentStoreUsers.clear();

        for (int userId : toBeAddedInPersistentStoreUsers) {
            // This needs every queued id to still be in the cache, which is why the trimming check
            // in the constructor excludes queued ids.
            addToPersistentMemory(cache.get(userId), database);
        }
        toBeAddedInPersistentStoreUsers.clear();
    }

    @Override
    public void close() {
        instance = null;
    }

    private UsersProvider(Context context) {
        AuthorizationInformationProvider authorizationInformationProvider =
                AuthorizationInformationProvider.getInstance(context);
        authorizedUserId = authorizationInformationProvider.getAuthorizedUserId();
        authorizationToken = authorizationInformationProvider.getAuthorizationToken();

        cache = new HashMap<>();
        mapTrimmer = new MapTrimmer<Integer, User>(cache) {
            @Override
            public boolean isItemTrimmingNeeded(Integer itemId) {
                // Reports the signed-in user and any id still waiting for persist as not needing
                // trimming. Comparing an Integer with an int unboxes it, so this compares values.
                return (
                        itemId != authorizedUserId &&
                                !toBeAddedInPersistentStoreUsers.contains(itemId) &&
                                !toBeRemovedFromPersistentStoreUsers.contains(itemId)
                );
            }
        };

        toBeRemovedFromPersistentStoreUsers = new ArrayList<>();
        toBeAddedInPersistentStoreUsers = new ArrayList<>();

        databaseHelper = DatabaseHelper.getInstance(context);

        MemoryTrimManager memoryTrimManager = MemoryTrimManager.getInstance();
        memoryTrimManager.add(this);

        PersistenceManager persistenceManager = PersistenceManager.getInstance();
        persistenceManager.add(this);

        CloseManager closeManager = CloseManager.getInstance();
        closeManager.add(this);
    }

    /**
     * Writes one users row and then one usersInterests row per interest, reusing the
     * ContentValues: after clear, userId stays set while interest is overwritten on each pass of
     * the loop.
     */
    private void addToPersistentMemory(User user, SQLiteDatabase database) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", user.getId());
        contentValues.put("name", user.getName());
        contentValues.put("gender", user.getGender());
        contentValues.put("birthDate", user.getBirthDate());

        database.insert("users", null, contentValues);

        contentValues.clear();

        contentValues.put("userId", user.getId());
        for (Integer interestId : user.getInterests()) {
            contentValues.put("interest", interestId);
            database.insert("usersInterests", null, contentValues);
        }
    }

    private void removeFromPersistentMemory(int userId, SQLiteDatabase database) {
        database.delete("users", "id = " + userId, null);
        database.delete("usersInterests", "userId = " + userId, null);
    }

    private User getFromCache(int userId) {
        return cache.get(userId);
    }

    /**
     * Returns null when no users row matches. If several rows match, each one builds a new User
     * and the last one is kept; interests from usersInterests are then appended to that user.
     */
    private User getFromLocalStorage(int userId) {
        User user = null;

        SQLiteDatabase database = databaseHelper.getReadableDatabase();

        String[] columns = {"name", "gender", "birthDate"};
        Cursor usersTableCursor = database.query("users", columns, "id = " + userId, null, null, null, null);
        if (usersTableCursor.moveToFirst()) {
            int nameIndex = usersTableCursor.getColumnIndex("name");
            int genderIndex = usersTableCursor.getColumnIndex("gender");
            int birthDateIndex = usersTableCursor.getColumnIndex("birthDate");

            do {
                String name = usersTableCursor.getString(nameIndex);
                int gender = usersTableCursor.getInt(genderIndex);
                String birthDate = usersTableCursor.getString(birthDateIndex);

                user = new User(userId, name, gender, birthDate);
            } while(usersTableCursor.moveToNext());

            String[] interestsColumns = {"interest"};
            Cursor interestsTableCursor = database.query("usersInterests", interestsColumns, "userId = " + userId, null, null, null, null);
            if (interestsTableCursor.moveToFirst()) {
                int interestIndex = interestsTableCursor.getColumnIndex("interest");

                do {
                    int interest = interestsTableCursor.getInt(interestIndex);
                    user.getInterests().add(interest);
                } while(interestsTableCursor.moveToNext());
            }

            interestsTableCursor.close();
        }

        usersTableCursor.close();

        return user;
    }

    private User getFromWeb(int userId) {
        User user = null;

        List<Pair<String, String>> urlParameters = new ArrayList<>();
        urlParameters.add(new Pair<>("a_u_i", "" + authorizedUserId));
        urlParameters.add(new Pair<>("a_t", authorizationToken));
        urlParameters.add(new Pair<>("u_i", "" + userId));

        HttpRequestHelper httpRequestHelper = new HttpRequestHelper();
        JSONObject jsonObject = httpRequestHelper.makeHttpRequest("get_user.php", "GET", urlParameters);
        if (jsonObject != null) {
            try {
                int serverResponseCode = jsonObject.getInt("s_r_c");
                // On response code 0 the requested id is written into the response under u_i
                // before the JSON is handed to the User constructor. Any other code, a null
                // response or a JSON error returns null.
                if (serverResponseCode == 0) {
                    jsonObject.put("u_i", userId);
                    user = new User(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return user;
    }
}
