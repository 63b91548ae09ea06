package io.realm;

/**
 * Stand-in for Realm's DynamicRealmObject, only as the app's migration names it. The stand-in
 * never migrates (see RealmMigration), so nothing makes one.
 */
public abstract class DynamicRealmObject {
    public abstract void setInt(String fieldName, long value);
}
