package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Realm's RealmResults: a snapshot of the objects a query found, so the store may
 * change while it is read.
 */
public class RealmResults<E extends RealmModel> extends ArrayList<E> {

    private final RealmStore store;

    RealmResults(RealmStore store, List<E> objects) {
        super(objects);
        this.store = store;
    }

    /**
     * Deletes every object found from the store (and from the lists that hold them).
     *
     * @return whether there was anything to delete
     */
    public boolean deleteAllFromRealm() {
        boolean any = !isEmpty();
        for (E object : this) {
            store.delete(object);
        }
        clear();
        return any;
    }
}
