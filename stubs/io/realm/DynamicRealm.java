package io.realm;

/**
 * Stand-in for Realm's DynamicRealm, only as the app's migration names it. The stand-in never
 * migrates (see RealmMigration), so nothing makes one.
 */
public abstract class DynamicRealm {
    public abstract RealmSchema getSchema();
}
