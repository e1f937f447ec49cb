/*
 * Sets up a greenDAO database whose schema, at version 1, holds the table of LocationDataBeanDao.
 * The constructor registers that DAO class, so its config is in daoConfigMap before newSession
 * passes the map to LocationDataSession. The open helpers fix the version at 1. They create the
 * table when the database is first created, and on an upgrade DropAllOpenHelper drops the table
 * and creates it again.
 */
package com.minerix.greendao.gen;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class LocationDataMaster extends AbstractDaoMaster {

    public static void createAllTables(Database db, boolean ifNotExists) {
        LocationDataBeanDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(Database db, boolean ifExists) {
        LocationDataBeanDao.dropTable(db, ifExists);
    }

    public static abstract class CreateTablesOpenHelper extends DatabaseOpenHelper {

        public CreateTablesOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory){
            super(context,name,factory,1);
        }

        @Override
        public void onCreate(Database database){
            Log.i("greenDAO","Creating tables for schema version 1");
            // false means the CREATE has no IF NOT EXISTS guard, which holds because onCreate runs
            // only for a new database.
            createAllTables(database,false);
        }
    }

    public static class DropAllOpenHelper extends CreateTablesOpenHelper{
        public DropAllOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory){
            super(context,name,factory);
        }

        @Override
        public void onUpgrade(Database database, int oldVersion, int newVersion){
            Log.i("greenDAO","Upgrading schema from version "+oldVersion+" to "+newVersion+" by dropping all tables");
            // All stored rows are lost on any version change; the true flag keeps the drop from
            // failing when the table is missing.
            dropAllTables(database,true);
            onCreate(database);
        }
    }

    public LocationDataMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public LocationDataMaster(Database db) {
        super(db, 1);
        this.registerDaoClass(LocationDataBeanDao.class);
    }

    @Override
    public LocationDataSession newSession() {
        // The default session uses IdentityScopeType.Session, so entities loaded within one
        // session are cached by key.
        return new LocationDataSession(this.db, IdentityScopeType.Session, this.daoConfigMap);
    }

    @Override
    public LocationDataSession newSession(IdentityScopeType type) {
        return new LocationDataSession(this.db, type, this.daoConfigMap);
    }

}
