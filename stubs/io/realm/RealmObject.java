package io.realm;

/**
 * Stand-in for Realm's RealmObject, base of the app's model classes. A stored object is the model
 * instance itself; store is the RealmStore holding it, or null while it is not stored.
 */
public abstract class RealmObject implements RealmModel {

    RealmStore store;

    /**
     * Takes the object out of its table and out of every list that holds it.
     */
    public void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("Object is not stored in a Realm");
        }
        store.delete(this);
    }
}
