package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import io.realm.annotations.PrimaryKey;

/**
 * Part of the Realm stand-in: the in-memory store behind one database. It keeps a table (a list)
 * per model class and reads and writes the models' fields by reflection. A @PrimaryKey value is
 * unique in its table. Every RealmList field of a stored object is a list of this store, so
 * deleting an object can take it out of those lists too.
 */
final class RealmStore {

    private final Map<Class<?>, List<RealmModel>> tables = new HashMap<>();
    private final List<RealmList<?>> lists = new ArrayList<>();
    private final Map<Class<?>, List<Field>> fieldCache = new HashMap<>();
    boolean inTransaction;

    /**
     * A new stored object with its list fields empty, and its primary key set when one is given.
     */
    synchronized <E extends RealmModel> E create(Class<E> clazz, Object primaryKeyValue) {
        E object;
        try {
            object = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
        if (primaryKeyValue != null) {
            Field key = primaryKey(clazz);
            if (key == null) {
                throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key");
            }
            if (find(clazz, key, primaryKeyValue) != null) {
                throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
            }
            set(key, object, primaryKeyValue);
        }
        for (Field field : fields(clazz)) {
            if (field.getType() == RealmList.class) {
                RealmList<?> list = new RealmList<>(this);
                lists.add(list);
                set(field, object, list);
            }
        }
        ((RealmObject) object).store = this;
        tables.computeIfAbsent(clazz, c -> new ArrayList<>()).add(object);
        return object;
    }

    /**
     * Returns the stored object for this one: itself when already stored, else the object stored
     * under its primary key (or a new one) with this one's field values copied in.
     */
    @SuppressWarnings("unchecked")
    synchronized <E extends RealmModel> E copyOrUpdate(E object) {
        if (((RealmObject) object).store == this) {
            return object;
        }
        Class<E> clazz = (Class<E>) object.getClass();
        Field key = primaryKey(clazz);
        E stored = key == null ? null : find(clazz, key, get(key, object));
        if (stored == null) {
            stored = create(clazz, null);
        }
        for (Field field : fields(clazz)) {
            Object value = get(field, object);
            if (field.getType() == RealmList.class) {
                RealmList<RealmModel> list = (RealmList<RealmModel>) get(field, stored);
                list.clear();
                if (value != null) {
                    for (Object element : new ArrayList<>((List<?>) value)) {
                        list.add((RealmModel) element);
                    }
                }
            } else {
                set(field, stored, value);
            }
        }
        return stored;
    }

    synchronized void delete(RealmModel object) {
        List<RealmModel> table = tables.get(object.getClass());
        if (table == null || !table.removeIf(o -> o == object)) {
            return;
        }
        for (Field field : fields(object.getClass())) {
            if (field.getType() == RealmList.class) {
                Object own = get(field, object);
                lists.removeIf(list -> list == own);
            }
        }
        for (RealmList<?> list : lists) {
            list.removeIf(o -> o == object);
        }
        ((RealmObject) object).store = null;
    }

    /**
     * The stored objects of the class whose fields equal the values, in stored order.
     */
    @SuppressWarnings("unchecked")
    synchronized <E extends RealmModel> List<E> select(Class<E> clazz, List<Field> fields, List<Object> values) {
        List<E> found = new ArrayList<>();
        List<RealmModel> table = tables.get(clazz);
        if (table != null) {
            for (RealmModel object : table) {
                boolean match = true;
                for (int i = 0; i < fields.size() && match; i++) {
                    match = same(get(fields.get(i), object), values.get(i));
                }
                if (match) {
                    found.add((E) object);
                }
            }
        }
        return found;
    }

    private <E extends RealmModel> E find(Class<E> clazz, Field field, Object value) {
        List<Field> fields = new ArrayList<>();
        fields.add(field);
        List<Object> values = new ArrayList<>();
        values.add(value);
        List<E> found = select(clazz, fields, values);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Long and Integer compare by value, so a query with either matches a long or an int field.
     */
    private static boolean same(Object stored, Object value) {
        if (stored instanceof Number && value instanceof Number) {
            return ((Number) stored).longValue() == ((Number) value).longValue();
        }
        return Objects.equals(stored, value);
    }

    synchronized Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("No field '" + name + "' in " + clazz.getSimpleName());
    }

    private Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    /**
     * The model's own stored fields: those declared below RealmObject, not static or transient.
     */
    private List<Field> fields(Class<?> clazz) {
        List<Field> fields = fieldCache.get(clazz);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            fieldCache.put(clazz, fields);
        }
        return fields;
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
