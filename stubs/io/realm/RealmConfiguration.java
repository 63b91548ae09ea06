package io.realm;

import java.io.File;

/**
 * Stand-in for Realm's RealmConfiguration: names the database, as a path under the app's files
 * directory (the default name is "default.realm"). Each process starts with an empty store, so
 * there is never an older schema to upgrade: the schema version and migration are accepted and
 * not used.
 */
public class RealmConfiguration {

    final String path;

    private RealmConfiguration(String path) {
        this.path = path;
    }

    public static class Builder {
        private String name = "default.realm";

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        public Builder migration(RealmMigration migration) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(Realm.context().getFilesDir(), name).getPath());
        }
    }
}
