package io.realm;

/**
 * Stand-in for Realm's RealmModel: the type of every object the stand-in store holds.
 */
public interface RealmModel {
}
