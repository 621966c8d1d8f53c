/*
 * Reads and writes driver rows through ORMLite and attaches each driver's user keys before
 * returning it. Every path that returns a driver (lookup by local key, by server key,
 * active-driver list, login, create, save) ends in loadUserKey. loadUserKey asks UserKeyDaoImpl
 * for the keys stored under the driver's server PK. Passwords are written as SHA-256 hashes, and
 * connect hashes the session password before comparing it. save and saveByServerPK replace a
 * driver's keys: the stored keys are deleted, then the keys carried by the bean are written again.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import fr.raldario.core.beans.UserBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.sql.UserKeyDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.StringUtils;
import fr.raldario.thuit_core.beans.DriverBeans;
import fr.raldario.thuit_core.dao.DriverDao;

import java.sql.SQLException;
import java.util.List;

public class DriverDaoImpl extends AbstractDao<DriverBeans> implements DriverDao {

    public DriverDaoImpl(Context context) {
        super(context);
    }

    @Override
    public DriverBeans find(Environment environment, String localPk) {
        // Looks the driver up by local key in the base class, then adds its keys; a miss gives
        // null, which loadUserKey leaves alone.
        DriverBeans driver = super.find(environment, localPk, DriverBeans.class);

        this.loadUserKey(environment, driver);

        return driver;
    }

    /**
     * Lists only drivers whose dateO is null, sorted by name ascending. Keys are loaded with one
     * UserKeyDaoImpl query per driver, so the cost grows with the list size.
     */
    public List<DriverBeans> find(Environment environment) throws DaoException {
        try {
            Dao<DriverBeans, String> dao = this.getDao(environment, DriverBeans.class);

            QueryBuilder<DriverBeans, String> query = dao.queryBuilder();
            query.where().isNull("dateO");
            query.orderBy("name", true);

            List<DriverBeans> drivers = query.query();

            for (DriverBeans driver : drivers) {
                this.loadUserKey(environment, driver);
            }

            return drivers;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    @Override
    public DriverBeans findByServerPK(Environment environment, String serverPK) throws DaoException {
        DriverBeans driver = super.findByServerPK(environment, serverPK, DriverBeans.class);

        this.loadUserKey(environment, driver);

        return driver;
    }

    @Override
    public DriverBeans connect(Environment environment) throws DaoException {
        try {
            Dao<DriverBeans, String> dao = this.getDao(environment, DriverBeans.class);

            QueryBuilder<DriverBeans, String> query = dao.queryBuilder();

            // The mnemonic is compared uppercased, so a row matches only if its stored mnemonic is
            // uppercase. The password is compared as a SHA-256 hash of the session password.
            // queryForFirst gives null when nothing matches, and null is then returned unchanged.
            DriverBeans driver = query
                    .where().eq("mnemonic", environment.getUser().getMnemonic().toUpperCase())
                    .and().eq("password", StringUtils.sha256(environment.getUser().getPassword()))
                    .queryForFirst()
            ;

            this.loadUserKey(environment, driver);

            return driver;
        } catch (SQLException e) {
            throw new DaoException(e);
        }

    }

    @Override
    public DriverBeans create(Environment environment, DriverBeans driver) {
        // The hash is written into the caller's bean, so after the call that bean holds the hashed
        // password rather than the plain one.
        driver.setPassword(StringUtils.sha256(driver.getPassword()));

        try {
            this.getDao(environment, DriverBeans.class).create(driver);
        } catch (SQLException e) {
            throw new DaoException(e);
        }

        this.loadUserKey(environment, driver);

        return driver;
    }

    @Override
    public DriverBeans save(Environment environment, DriverBeans driver) throws DaoException {
        // Changes go onto a clone, so the hash is set on the copy and the argument's password
        // field keeps its value.
        DriverBeans driverBeans = driver.clone();

        // The stored row is looked up only when the bean has a server PK; otherwise stored stays
        // null and any non-null password is hashed.
        DriverBeans stored = driver.getServerPK() != null
                ? super.findByServerPK(environment, driver.getServerPK(), DriverBeans.class) : null;

        // Hashes only when the password differs from the stored one. Stored passwords are hashes,
        // so a bean that comes back with the unchanged hash keeps it, while a new plain value is
        // hashed. A null password is left as is.
        if (driver.getPassword() != null
                && (stored == null || !driver.getPassword().equals(stored.getPassword()))) {
            driverBeans.setPassword(StringUtils.sha256(driver.getPassword()));
        }

        // The row returned by the base save replaces the copy, and that returned bean is what gets
        // its keys linked and reloaded.
        driverBeans = super.save(environment, driverBeans);

        // When the bean carries a key list, each key is pointed at the saved driver. Keys stored
        // under the argument's server PK are then deleted and the list is saved again, so the list
        // replaces what was stored. A null list leaves stored keys untouched.
        if (driverBeans.getKeys() != null) {
            for (UserKeyBeans userKeyBeans : driverBeans.getKeys()) {
                userKeyBeans.setUser(driverBeans);
            }
            UserKeyDaoImpl userDaoImpl = new UserKeyDaoImpl(mContext);

            userDaoImpl.delete(environment, driver.getServerPK());
            userDaoImpl.save(environment,driverBeans.getKeys());
        }

        // Keys are reread from storage, so the returned bean holds the rows as stored.
        this.loadUserKey(environment, driverBeans);
        return driverBeans;
    }

    @Override
    public DriverBeans saveByServerPK(Environment environment, DriverBeans driver) throws DaoException {
        // Unlike save, no hashing is done here: the password is written as it arrives.
        DriverBeans driverBeans = super.saveByServerPK(environment, driver);

        if (driverBeans.getKeys() != null) {
            for (UserKeyBeans userKeyBeans : driverBeans.getKeys()) {
                userKeyBeans.setUser(driverBeans);
            }

            UserKeyDaoImpl userDaoImpl = new UserKeyDaoImpl(mContext);

            userDaoImpl.delete(environment, driver.getServerPK());
            // Keys go through saveByServerPK, matching them by their own server keys, after the
            // same delete by the argument's server PK.
            userDaoImpl.saveByServerPK(environment, driverBeans.getKeys());
        }

        this.loadUserKey(environment, driverBeans);

        return driverBeans;
    }

    /**
     * Takes any UserBeans and fills its keys from UserKeyDaoImpl, matched on the server PK, not
     * the local key.
     */
    private void loadUserKey(Environment environment, UserBeans user) throws DaoException{
        // nothing to load when no driver was found
        if (user == null) {
            return;
        }
        UserKeyDaoImpl userDaoImpl = new UserKeyDaoImpl(mContext);
        user.setKeys(userDaoImpl.findByUser(environment, user.getServerPK()));
    }
}
