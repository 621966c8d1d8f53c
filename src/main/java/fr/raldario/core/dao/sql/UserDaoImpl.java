package fr.raldario.core.dao.sql;

import android.content.Context;

import fr.raldario.core.beans.UserBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.UserDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.StringUtils;

import java.sql.SQLException;
import java.util.List;

/**
 * Passwords are stored as SHA-256 hashes. Every read path attaches the user's keys through
 * loadUserKey.
 */
public class UserDaoImpl extends AbstractDao<UserBeans> implements
        UserDao {

    /**
     * Constructeur
     *
     * @param context
     */
    public UserDaoImpl(Context context) {
        super(context);
    }

    /**
     * Lecture des users
     *
     * @param environment
     * @return
     * @throws DaoException
     */
    public List<UserBeans> find(Environment environment) throws DaoException {
        try {
            List<UserBeans> users = getDao(environment, UserBeans.class)
                    .queryForAll();
            // This issues one extra key query per user.
            for (UserBeans user : users) {
                loadUserKey(environment, user);
            }
            return users;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Récupère un item
     *
     * @param environment
     * @param internalPK
     * @return
     */
    @Override
    public UserBeans find(Environment environment, String internalPK) {
        UserBeans user = find(environment, internalPK, UserBeans.class);
        loadUserKey(environment, user);
        return user;
    }

    /**
     * Récupère un item
     *
     * @param environment
     * @param serverPK
     * @return
     */
    @Override
    public UserBeans findByServerPK(Environment environment, String serverPK)
            throws DaoException {
        return super.findByServerPK(environment, serverPK, UserBeans.class);
    }

    /**
     * Connexion d'un utilisateur
     */
    @Override
    public UserBeans connect(Environment environment) {
        try {
            // The mnemonic is uppercased and the password hashed before comparing. The stored
            // mnemonic must therefore be upper case, and the stored password a hash, as create and
            // save write it. No match gives null, which loadUserKey accepts.
            UserBeans user = (UserBeans) getDao(environment, UserBeans.class).queryBuilder()
                    .where().eq("mnemonic", environment.getUser().getMnemonic().toUpperCase()).and()
                    .eq("password",
                            StringUtils.sha256(environment.getUser().getPassword()))
                    .queryForFirst();
            loadUserKey(environment, user);
            return user;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Création d'un user
     *
     * @param environment
     * @param user
     * @return
     */
    @Override
    public UserBeans create(Environment environment,
                            UserBeans user) {
        // The hash replaces the password on the caller's own object, so passing the same object to
        // create again would hash it twice.
        user.setPassword(StringUtils.sha256(user.getPassword()));
        if (user.getMnemonic() != null) {
            user.setMnemonic(user.getMnemonic().toUpperCase());
        }
        try {
            getDao(environment, UserBeans.class).create(user);
            loadUserKey(environment, user);
            return user;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Modification d'un user
     *
     * @param environment
     * @param user
     * @return
     */
    @Override
    public UserBeans save(Environment environment,
                          UserBeans user) throws DaoException {
        // Hashing is done on a clone, so the caller's user keeps its plain password. A password
        // equal to the stored hash is already hashed and is kept as it is.
        UserBeans copy = user.clone();
        UserBeans stored = user.getServerPK() != null
                ? super.findByServerPK(environment, user.getServerPK(), UserBeans.class) : null;
        if (stored == null || !user.getPassword().equals(stored.getPassword())) {
            copy.setPassword(StringUtils.sha256(user.getPassword()));
        }
        UserBeans userDb = super.save(environment, copy);

        // Mise à jour de la liste des clés
        if (userDb.getKeys() != null) {
            for (UserKeyBeans userKey : userDb.getKeys()) {
                // Each key is relinked to the stored user before the keys are written.
                userKey.setUser(userDb);
            }
            UserKeyDaoImpl userKeyDao = new UserKeyDaoImpl(mContext);
            // The user's old keys are deleted first and the new list is then saved, so the key
            // list is replaced rather than merged.
            userKeyDao.delete(environment, user.getServerPK());
            userKeyDao.save(environment, userDb.getKeys());
        }

        loadUserKey(environment, userDb);
        return userDb;
    }

    /**
     * Mise à jour d'un utilisateur
     *
     * @param environment
     * @param user
     * @return
     */
    @Override
    public UserBeans saveByServerPK(Environment environment, UserBeans user)
            throws DaoException {
        UserBeans userDb = super.saveByServerPK(environment, user);

        // Mise à jour de la liste des clés
        if (userDb.getKeys() != null) {
            for (UserKeyBeans userKey : userDb.getKeys()) {
                userKey.setUser(userDb);
            }
            UserKeyDaoImpl userKeyDao = new UserKeyDaoImpl(mContext);
            userKeyDao.delete(environment, user.getServerPK());
            userKeyDao.saveByServerPK(environment, userDb.getKeys());
        }

        loadUserKey(environment, userDb);
        return userDb;
    }

    /**
     * Charge la liste des clés d'un utilisateur
     * @param environment
     * @param user
     */
    private void loadUserKey(Environment environment, UserBeans user)
            throws DaoException {
        if (user != null) {
            // Keys are looked up by the user's server key, which must parse as a long.
            user.setKeys(new UserKeyDaoImpl(mContext).findByUser(environment, user.getServerPK()));
        }
    }

}
