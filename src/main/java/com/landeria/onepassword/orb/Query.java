package com.landeria.onepassword.orb;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * A SELECT over the table of one entity class: where(), asc() and limit() shape it, list() returns
 * entities and execute() the raw cursor (columns named as in EntityDefinition: "_id" and "e_"
 * + column name).
 */
public class Query<T> {
    private final SQLiteDatabase mDb;
    private final Class<T> mEntityClass;
    private final EntityDefinition mDefinition;
    private Expression mWhere;
    private String mOrderBy;
    private String mLimit;

    Query(SQLiteDatabase db, Class<T> entityClass) {
        mDb = db;
        mEntityClass = entityClass;
        mDefinition = EntityDefinition.getDefinition(entityClass);
    }

    public Query<T> where(Expression expression) {
        mWhere = expression;
        return this;
    }

    public Query<T> limit(int limit) {
        mLimit = String.valueOf(limit);
        return this;
    }

    /**
     * Orders by the column of the given Java field, ascending; later calls add further keys.
     */
    public Query<T> asc(String fieldName) {
        String order = mDefinition.getColumnForField(fieldName) + " ASC";
        mOrderBy = mOrderBy == null ? order : mOrderBy + ", " + order;
        return this;
    }

    public Cursor execute() {
        Selection selection = mWhere != null ? mWhere.toSelection(mDefinition) : null;
        return mDb.query(mDefinition.getTableName(), mDefinition.getSelectColumns(),
                selection != null ? selection.getWhere() : null,
                selection != null ? selection.getArgs() : null,
                null, null, mOrderBy, mLimit);
    }

    public List<T> list() {
        List<T> result = new ArrayList<>();
        Cursor c = execute();
        try {
            while (c.moveToNext()) {
                result.add(mDefinition.fromCursor(mEntityClass, c));
            }
        } finally {
            c.close();
        }
        return result;
    }
}
