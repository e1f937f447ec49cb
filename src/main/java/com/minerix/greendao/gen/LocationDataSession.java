/*
 * Holds one session's DAO for LocationDataBean, built from the master's config for that DAO.
 */
package com.minerix.greendao.gen;

import java.util.Map;

import mate.steel.com.t620.bean.LocationDataBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class LocationDataSession extends AbstractDaoSession {

    private final DaoConfig locationDataBeanDaoConfig;

    private final LocationDataBeanDao locationDataBeanDao;

    public LocationDataSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {

        super(db);

        // The config is cloned so that each session gets its own identity scope and does not share
        // the cache held by the master's map; the map must hold an entry for LocationDataBeanDao.
        this.locationDataBeanDaoConfig = daoConfigMap.get(LocationDataBeanDao.class).clone();
        this.locationDataBeanDaoConfig.initIdentityScope(type);

        this.locationDataBeanDao = new LocationDataBeanDao(this.locationDataBeanDaoConfig, this);

        // Registering by entity class lets the base session's generic entity operations find this
        // DAO.
        this.registerDao(LocationDataBean.class, this.locationDataBeanDao);
    }

    public LocationDataBeanDao getLocationDataBeanDao() {
        return this.locationDataBeanDao;
    }
}
