package io.realm;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Realm (io.realm.Realm), written from this app's calls: an in-process object store.
 * Each database (its file name under the app's files directory) holds a table per model class;
 * see RealmStore. Nothing is written to disk, so the data lasts as long as the process.
 */
public class Realm {

    private static Context applicationContext;
    private static final Map<String, RealmStore> stores = new HashMap<>();

    private final RealmStore store;

    private Realm(RealmStore store) {
        this.store = store;
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    static synchronized Context context() {
        if (applicationContext == null) {
            throw new IllegalStateException("Call Realm.init(Context) before using Realm");
        }
        return applicationContext;
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        RealmStore store = stores.get(configuration.path);
        if (store == null) {
            store = new RealmStore();
            stores.put(configuration.path, store);
        }
        return new Realm(store);
    }

    public static Realm getDefaultInstance() {
        return getInstance(new RealmConfiguration.Builder().build());
    }

    /**
     * Runs the transaction holding the store's lock. As in Realm, a transaction begun inside
     * another throws; changes are made in place, so there is nothing to commit.
     */
    public void executeTransaction(Transaction transaction) {
        synchronized (store) {
            if (store.inTransaction) {
                throw new IllegalStateException("The Realm is already in a write transaction");
            }
            store.inTransaction = true;
            try {
                transaction.execute(this);
            } finally {
                store.inTransaction = false;
            }
        }
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        return store.create(clazz, null);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        return store.create(clazz, primaryKeyValue);
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return store.copyOrUpdate(object);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    /**
     * The store stays in memory for the process, so objects read through this instance stay
     * readable after close; there is nothing to release.
     */
    public void close() {
    }
}
