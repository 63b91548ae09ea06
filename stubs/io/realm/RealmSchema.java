package io.realm;

/**
 * Stand-in for Realm's RealmSchema, only as the app's migration names it. The stand-in never
 * migrates (see RealmMigration), so nothing makes one.
 */
public abstract class RealmSchema {
    public abstract RealmObjectSchema get(String className);
}
