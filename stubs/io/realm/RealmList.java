package io.realm;

import java.util.ArrayList;

/**
 * Stand-in for Realm's RealmList: a list field of a stored object. An object added to it is stored
 * as well (by primary key, replacing the stored one); an object deleted from the store drops out
 * of it.
 */
public class RealmList<E extends RealmModel> extends ArrayList<E> {

    private final RealmStore store;

    RealmList(RealmStore store) {
        this.store = store;
    }

    @Override
    public boolean add(E object) {
        synchronized (store) {
            return super.add(store.copyOrUpdate(object));
        }
    }
}
