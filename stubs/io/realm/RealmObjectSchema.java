package io.realm;

/**
 * Stand-in for Realm's RealmObjectSchema, only as the app's migration names it. The stand-in never
 * migrates (see RealmMigration), so nothing makes one.
 */
public abstract class RealmObjectSchema {

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    public abstract RealmObjectSchema addField(String fieldName, Class<?> fieldType);

    public abstract RealmObjectSchema transform(Function function);
}
