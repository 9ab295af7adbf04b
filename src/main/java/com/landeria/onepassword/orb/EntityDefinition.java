/*
 * Maps an annotated entity class to its SQLite table, and moves values between entity objects,
 * ContentValues and query cursors by reflection. getDefinition builds one definition per class and
 * caches it. The constructor walks from the class up through its superclasses to collect the table
 * name, the @Column fields and the @Id field, then precomputes the select list. toContentValues
 * supplies the non-id columns for inserts and updates. fromCursor reads rows back by alias, so it
 * finds values only in cursors whose columns carry these aliases, as getSelectColumns produces.
 */
package com.landeria.onepassword.orb;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The table mapping of an entity class, read from its javax.persistence annotations: the table of
 * the nearest class carrying @Table, and every @Column field of the class and its superclasses
 * (the field marked @Id is the row id). Query cursors name the id column "_id" and every other
 * column "e_" + its column name.
 */
public class EntityDefinition {

    public static final String ID_ALIAS = "_id";
    public static final String COLUMN_ALIAS_PREFIX = "e_";

    /**
     * Read and written only inside the synchronized getDefinition, so each class gets exactly one
     * definition even when several threads ask at once.
     */
    private static final Map<Class<?>, EntityDefinition> sDefinitions = new HashMap<>();

    private final Class<?> mEntityClass;
    private String mTableName;
    private Field mIdField;
    private String mIdColumn;
    /** Column name to field, in declaration order, subclass fields first. */
    private final Map<String, Field> mFieldsByColumn = new LinkedHashMap<>();
    /**
     * Field name to column name; when a superclass declares a field with the same name, the
     * subclass mapping, seen first, is kept.
     */
    private final Map<String, String> mColumnsByField = new HashMap<>();
    /**
     * One "column AS alias" entry per column, e.g. "title AS e_title", or "id AS _id" when "id" is
     * the id column.
     */
    private final String[] mSelectColumns;

    public static synchronized EntityDefinition getDefinition(Class<?> entityClass) {
        EntityDefinition definition = sDefinitions.get(entityClass);
        if (definition == null) {
            definition = new EntityDefinition(entityClass);
            sDefinitions.put(entityClass, definition);
        }
        return definition;
    }

    private EntityDefinition(Class<?> entityClass) {
        mEntityClass = entityClass;
        // Subclass first, then each superclass, stopping before Object or at a null superclass.
        for (Class<?> klass = entityClass; klass != null && klass != Object.class; klass = klass.getSuperclass()) {
            // Only the first class found with @Table counts, so a subclass's table name overrides
            // one on a superclass.
            if (mTableName == null) {
                Table table = klass.getAnnotation(Table.class);
                if (table != null) {
                    mTableName = TextUtils.isEmpty(table.name()) ? klass.getSimpleName() : table.name();
                }
            }
            for (Field field : klass.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                // Static fields are skipped even when annotated.
                if (column == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                String columnName = TextUtils.isEmpty(column.name()) ? field.getName() : column.name();
                // A column name already taken by a subclass field keeps that field, and the
                // superclass field is left out of both maps.
                if (mFieldsByColumn.containsKey(columnName)) {
                    continue;
                }
                // Lets the later get and set calls reach private fields.
                field.setAccessible(true);
                mFieldsByColumn.put(columnName, field);
                if (!mColumnsByField.containsKey(field.getName())) {
                    mColumnsByField.put(field.getName(), columnName);
                }
                // Only the first @Id met, the one nearest the subclass, becomes the row id.
                if (mIdField == null && field.getAnnotation(Id.class) != null) {
                    mIdField = field;
                    mIdColumn = columnName;
                }
            }
        }
        // Both checks run after the full walk, so a @Table or @Id on any class in the hierarchy is
        // accepted.
        if (mTableName == null) {
            throw new IllegalArgumentException("No @Table on " + entityClass.getName());
        }
        if (mIdField == null) {
            throw new IllegalArgumentException("No @Id field in " + entityClass.getName());
        }

        // The array follows the insertion order of mFieldsByColumn.
        mSelectColumns = new String[mFieldsByColumn.size()];
        int i = 0;
        for (String columnName : mFieldsByColumn.keySet()) {
            mSelectColumns[i++] = columnName + " AS " + getColumnAlias(columnName);
        }
    }

    public String getTableName() {
        return mTableName;
    }

    public String getIdColumn() {
        return mIdColumn;
    }

    /**
     * The column of a Java field name of the entity.
     */
    public String getColumnForField(String fieldName) {
        String columnName = mColumnsByField.get(fieldName);
        if (columnName == null) {
            throw new IllegalArgumentException("No @Column field " + fieldName + " in " + mEntityClass.getName());
        }
        return columnName;
    }

    /**
     * The cursor name of a column in query results.
     */
    public String getColumnAlias(String columnName) {
        // With "id" as the id column, "id" gives "_id" and "name" gives "e_name".
        return columnName.equals(mIdColumn) ? ID_ALIAS : COLUMN_ALIAS_PREFIX + columnName;
    }

    String[] getSelectColumns() {
        return mSelectColumns;
    }

    long getId(Object entity) {
        try {
            // The field must hold a Number; a boxed id field holding null throws
            // NullPointerException on unboxing.
            return ((Number) mIdField.get(entity)).longValue();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    void setId(Object entity, long id) {
        try {
            // Field.set does not narrow a Long into an int field, so the id is cast first; the
            // cast keeps only the low 32 bits.
            if (mIdField.getType() == int.class || mIdField.getType() == Integer.class) {
                mIdField.set(entity, (int) id);
            } else {
                mIdField.set(entity, id);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every column but the id.
     */
    ContentValues toContentValues(Object entity) {
        ContentValues cv = new ContentValues();
        try {
            for (Map.Entry<String, Field> entry : mFieldsByColumn.entrySet()) {
                Field field = entry.getValue();
                // The id is compared by identity and skipped, so an insert lets SQLite assign the
                // row id and an update leaves it unchanged.
                if (field == mIdField) {
                    continue;
                }
                String columnName = entry.getKey();
                Object value = field.get(entity);
                if (value == null) {
                    cv.putNull(columnName);
                } else if (value instanceof String) {
                    cv.put(columnName, (String) value);
                } else if (value instanceof Integer) {
                    cv.put(columnName, (Integer) value);
                } else if (value instanceof Long) {
                    cv.put(columnName, (Long) value);
                } else if (value instanceof Boolean) {
                    cv.put(columnName, (Boolean) value);
                } else if (value instanceof Double) {
                    cv.put(columnName, (Double) value);
                } else if (value instanceof byte[]) {
                    cv.put(columnName, (byte[]) value);
                } else {
                    // Any other type, such as Float or an enum, is stored as its toString text;
                    // fromCursor has no branch that reads these back.
                    cv.put(columnName, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return cv;
    }

    /**
     * A new entity (no-arg constructor) filled from the current row of a query cursor. A null
     * column leaves a primitive field at its initial value.
     */
    <T> T fromCursor(Class<T> entityClass, Cursor c) {
        try {
            Constructor<T> constructor = entityClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            T entity = constructor.newInstance();
            for (Map.Entry<String, Field> entry : mFieldsByColumn.entrySet()) {
                // A column missing from the cursor gives -1 and leaves the field at the value the
                // constructor gave it.
                int index = c.getColumnIndex(getColumnAlias(entry.getKey()));
                if (index < 0) {
                    continue;
                }
                Field field = entry.getValue();
                Class<?> type = field.getType();
                // Null is checked before the type branches, so no typed getter is called on a null
                // column.
                if (c.isNull(index)) {
                    if (!type.isPrimitive()) {
                        field.set(entity, null);
                    }
                } else if (type == String.class) {
                    field.set(entity, c.getString(index));
                } else if (type == int.class || type == Integer.class) {
                    field.set(entity, c.getInt(index));
                } else if (type == long.class || type == Long.class) {
                    field.set(entity, c.getLong(index));
                } else if (type == boolean.class || type == Boolean.class) {
                    // Any nonzero integer reads as true, matching the 1 or 0 that ContentValues
                    // stores for a Boolean.
                    field.set(entity, c.getInt(index) != 0);
                } else if (type == double.class || type == Double.class) {
                    field.set(entity, c.getDouble(index));
                } else if (type == byte[].class) {
                    // A field of any other type keeps its constructed value.
                    field.set(entity, c.getBlob(index));
                }
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + entityClass.getName() + " from a row", e);
        }
    }
}
