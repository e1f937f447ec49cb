/*
 * Lazily creates one shared greenDAO session over the SQLite database named T620USBV1 and exposes
 * insert, delete, per-SN query and clear-all operations on location records. The constructor opens
 * a writable database and builds the master and the session. It then takes the location DAO from
 * that session, so initDatabase must run first. Every public method works through that single DAO.
 */
package mate.steel.com.t620.core;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.blankj.utilcode.util.Utils;
import com.minerix.greendao.gen.LocationDataBeanDao;
import com.minerix.greendao.gen.LocationDataMaster;
import com.minerix.greendao.gen.LocationDataSession;

import java.util.ArrayList;
import java.util.List;

import mate.steel.com.t620.bean.LocationDataBean;

public class LocationDbManager {
    private static LocationDbManager instance;
    private LocationDataSession daoSession;
    private LocationDataMaster.DropAllOpenHelper openHelper;
    private SQLiteDatabase database;
    private LocationDataMaster daoMaster;
    LocationDataBeanDao locationDao;

    private LocationDbManager() {
        initDatabase();
        locationDao = daoSession.getLocationDataBeanDao();
    }

    /**
     * The outer null check skips the lock once the instance exists. The inner check stops two
     * threads that both saw null from each building a manager.
     */
    public static LocationDbManager getInstance() {
        if (instance == null) {
            synchronized (LocationDbManager.class) {
                if (instance == null) {
                    instance = new LocationDbManager();
                }
            }
        }
        return instance;
    }

    public void saveLocation(LocationDataBean data){
        locationDao.insert(data);
    }

    public void deleteLocation(LocationDataBean data){
        locationDao.delete(data);
    }

    public List<LocationDataBean> queryLocations(String sn){
        // A null or empty SN skips the query and returns a new empty list, so callers never
        // get null.
        if (TextUtils.isEmpty(sn)){
            return new ArrayList<>();}
        // Detaching all entities clears the DAO's identity scope, so the query loads rows fresh
        // from the database instead of returning previously cached objects.
        locationDao.detachAll();
        List<LocationDataBean> beans=  locationDao.queryBuilder().where(LocationDataBeanDao.Properties.Sn.eq(sn)).build().list();
        if (beans==null){
            return new ArrayList<>();
        }else {
            return beans;
        }
    }

    public void clearAll(){
        locationDao.deleteAll();
    }

    private void initDatabase(){
        openHelper=new LocationDataMaster.DropAllOpenHelper(Utils.getApp(),"T620USBV1",null);
        database=openHelper.getWritableDatabase();
        daoMaster=new LocationDataMaster(database);
        daoSession = daoMaster.newSession();
    }
}
