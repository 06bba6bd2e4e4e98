package com.ralratra.helper.group;

import com.ralratra.mixin.Persistable;

/**
 * Singleton that asks every registered Persistable to persist itself. Creating it registers it
 * with CloseManager, so closing all managers drops this instance and providers built afterwards
 * register with a fresh one.
 */
public class PersistenceManager extends GroupManager<Persistable> {
    private static PersistenceManager instance;

    public static synchronized PersistenceManager getInstance() {
        if (instance == null) {
            instance = new PersistenceManager();
        }

        return instance;
    }

    /**
     * Parameters are ignored. Synchronized, since the app session's executor and the service
     * thread may both call it.
     */
    public synchronized void manage(Object... parameters) {
        for (Persistable persistable : managees) {
            persistable.persist();
        }
    }

    @Override
    public void close() {
        instance = null;
    }

    private PersistenceManager() {
        CloseManager closeManager = CloseManager.getInstance();
        closeManager.add(this);
    }
}
