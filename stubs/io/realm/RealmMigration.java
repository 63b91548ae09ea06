package io.realm;

/**
 * Stand-in for Realm's RealmMigration, with the one method the app implements. The stand-in store
 * starts empty in each process, so there is never an older schema and migrate is never called.
 */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
