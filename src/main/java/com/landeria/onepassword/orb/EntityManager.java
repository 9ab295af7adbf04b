package com.landeria.onepassword.orb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the record managers: queries and saves annotated entities in one database.
 */
public class EntityManager {
    protected SQLiteDatabase mDb;
    protected Context mContext;

    public EntityManager(SQLiteDatabase db) {
        mDb = db;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public <T> Query<T> createQuery(Class<T> entityClass) {
        return new Query<>(mDb, entityClass);
    }

    /**
     * Inserts the entity when its @Id is 0 or less, writing the new row id back into the @Id field,
     * and returns that row id (-1 when the insert failed; the field is then left as it was).
     * Otherwise updates the row with that id and returns that id (0 when no row was updated).
     */
    public long saveOrUpdate(Object entity) {
        EntityDefinition definition = EntityDefinition.getDefinition(entity.getClass());
        long id = definition.getId(entity);
        if (id <= 0) {
            long rowId = mDb.insert(definition.getTableName(), null, definition.toContentValues(entity));
            if (rowId > 0) {
                definition.setId(entity, rowId);
            }
            return rowId;
        }
        int rows = mDb.update(definition.getTableName(), definition.toContentValues(entity),
                definition.getIdColumn() + "=?", new String[]{String.valueOf(id)});
        return rows > 0 ? id : 0;
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void endTransactionWithSuccess() {
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
    }

    public void endTransactionWithFailure() {
        mDb.endTransaction();
    }
}
