/*
 * Maps LocationDataBean objects to rows of the LOCATION_DATA_BEAN SQLite table and back, as a
 * greenDAO AbstractDao keyed by the Long id. createTable and dropTable manage the schema. The two
 * bindValues overloads fill a statement's parameters 1 to 4, and readKey and both readEntity
 * methods read the same four columns from a cursor. The column order in Properties, the CREATE
 * statement, the bind indexes and the cursor offsets must stay in step: bind index is ordinal plus
 * one, and cursor column is offset plus ordinal. After an insert, updateKeyAfterInsert writes the
 * new row id back into the entity.
 */
package com.minerix.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import mate.steel.com.t620.bean.LocationDataBean;

/**
 * DAO for table "LOCATION_DATA_BEAN": the cached locations, one row per unsent report, with the
 * receiver's SN and the GPS and cell info as JSON text.
 */
public class LocationDataBeanDao extends AbstractDao<LocationDataBean, Long> {

    /**
     * Must match the quoted table name that createTable and dropTable build into their SQL.
     */
    public static final String TABLENAME = "LOCATION_DATA_BEAN";

    /**
     * Properties of entity LocationDataBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the position readKey and readEntity add to the cursor offset, and bind
         * index 1. The id is the primary key and lives in column "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Sn = new Property(1, String.class, "sn", false, "SN");
        public final static Property GpsInfoBean = new Property(2, String.class, "gpsInfoBean", false, "GPS_INFO_BEAN");
        public final static Property CellInfoBean = new Property(3, String.class, "cellInfoBean", false, "CELL_INFO_BEAN");
    }


    public LocationDataBeanDao(DaoConfig config) {
        super(config);
    }

    public LocationDataBeanDao(DaoConfig config, LocationDataSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the CREATE is a no-op when the table is already there.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id is INTEGER PRIMARY KEY AUTOINCREMENT, so an insert whose id parameter is left NULL
        // gets a new id from SQLite.
        db.execSQL("CREATE TABLE " + constraint + "\"LOCATION_DATA_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SN\" TEXT," + // 1: sn
                "\"GPS_INFO_BEAN\" TEXT," + // 2: gpsInfoBean
                "\"CELL_INFO_BEAN\" TEXT);"); // 3: cellInfoBean
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LOCATION_DATA_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, LocationDataBean entity) {
        // Clearing first resets every parameter to NULL, so a reused statement does not carry the
        // previous entity's values into fields that are null now.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Indexes are 1-based. A null id leaves parameter 1 NULL, so SQLite assigns the key on
            // insert.
            stmt.bindLong(1, id);
        }

        String sn = entity.getSn();
        if (sn != null) {
            stmt.bindString(2, sn);
        }

        String gpsInfoBean = entity.getGpsInfoBean();
        if (gpsInfoBean != null) {
            stmt.bindString(3, gpsInfoBean);
        }

        String cellInfoBean = entity.getCellInfoBean();
        if (cellInfoBean != null) {
            stmt.bindString(4, cellInfoBean);
        }
    }

    /**
     * Same binding as the DatabaseStatement overload, but for the platform SQLiteStatement; the
     * two must bind the same indexes.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, LocationDataBean entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String sn = entity.getSn();
        if (sn != null) {
            stmt.bindString(2, sn);
        }

        String gpsInfoBean = entity.getGpsInfoBean();
        if (gpsInfoBean != null) {
            stmt.bindString(3, gpsInfoBean);
        }

        String cellInfoBean = entity.getCellInfoBean();
        if (cellInfoBean != null) {
            stmt.bindString(4, cellInfoBean);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's block; offset lets the cursor hold other
        // columns before it.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public LocationDataBean readEntity(Cursor cursor, int offset) {
        // Arguments go in the constructor's order: id, sn, gpsInfoBean, cellInfoBean. The isNull
        // checks turn SQL NULL into Java null rather than 0 or an empty string.
        LocationDataBean entity = new LocationDataBean( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // sn
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // gpsInfoBean
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // cellInfoBean
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, LocationDataBean entity, int offset) {
        // Fills an existing entity in place from the same four columns, with the same null
        // handling.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSn(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setGpsInfoBean(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCellInfoBean(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(LocationDataBean entity, long rowId) {
        // For an INTEGER PRIMARY KEY column the rowid is the column value, so the entity now holds
        // its stored id.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(LocationDataBean entity) {
        // A null entity gives a null key. hasKey below reads getId directly and needs a non-null
        // entity.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(LocationDataBean entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True because the entity has setters, so updateKeyAfterInsert and the in-place readEntity
        // can change it.
        return true;
    }

}
