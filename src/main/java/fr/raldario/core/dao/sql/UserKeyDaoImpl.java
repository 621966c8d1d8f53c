/*
 * Reads and deletes user key rows tied to a user id, optionally narrowed by type or by form field
 * id. Each userId string is converted with Long.valueOf before it is compared with the userId
 * column. A null or non-numeric id therefore throws NumberFormatException, not DaoException.
 * recoverFormField maps three fixed type ids to form-field constants of UserKeyBeans and returns
 * null for any other id.
 */
package fr.raldario.core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.UserKeyDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;
import java.util.List;

public class UserKeyDaoImpl extends AbstractDao<UserKeyBeans> implements UserKeyDao {

	/**
	 * Constructeur
	 * 
	 * @param mContext
	 */
	public UserKeyDaoImpl(Context mContext) {
		super(mContext);
	}

    /**
     * Lecture d'un userKey
     *
     * @param environment
     * @param userKeyId
     * @return
     * @throws DaoException
     */
    @Override
    public UserKeyBeans find(Environment environment, String userKeyId) throws DaoException {
        // Delegates to the parent's find with the bean class.
        return super.find(environment, userKeyId, UserKeyBeans.class);
    }

	/**
	 * Recherche les clés d'un utilisateur
	 * 
	 * @param environment
	 * @param userId
	 * @return
	 */
	public List<UserKeyBeans> findByUser(Environment environment, String userId) throws DaoException {
        // Returns all keys of the user, or an empty list when there are none.
        try {
            Where<UserKeyBeans, Integer> where = getDao(environment,
                    UserKeyBeans.class).queryBuilder().where();
            where.eq("userId", Long.valueOf(userId));

            return where.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
	}

    /**
     * Recherche les clés d'un utilisateur
     *
     * @param environment
     * @param userId
     * @return
     */
    public List<UserKeyBeans> findByType(Environment environment, String userId, Long type) throws DaoException {
        try {
            // Both the user id and the typeId column must match.
            Where<UserKeyBeans, Integer> where = getDao(environment,
                    UserKeyBeans.class).queryBuilder().where();
            where.eq("userId", Long.valueOf(userId))
                    .and().eq("typeId", type);

            return where.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Recherche les clés d'un utilisateur
     *
     * @param environment
     * @param userId
     * @return
     */
    public List<UserKeyBeans> findByFormField(Environment environment, String userId, Long formFieldId) throws DaoException {
        try {
            // Both the user id and the formFieldId column must match.
            Where<UserKeyBeans, Integer> where = getDao(environment,
                    UserKeyBeans.class).queryBuilder().where();
            where.eq("userId", Long.valueOf(userId))
                    .and()
                    .eq("formFieldId", formFieldId)
                    ;
            return where.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Recherche les clés d'un utilisateur
     *
     * @param environment
     * @param userId
     * @return
     */
    public List<UserKeyBeans> findByFormFields(Environment environment, String userId, Long listFormField[]) throws DaoException {
        try {
            Where<UserKeyBeans, Integer> where = getDao(environment,
                    UserKeyBeans.class).queryBuilder().where();
            where.eq("userId", Long.valueOf(userId));
            // An empty array skips the IN clause, so all of the user's keys are returned; a null
            // array throws NullPointerException here.
            if (listFormField.length > 0) {
                where.and();
                where.in("formFieldId", (Object[]) listFormField);
            }
            return where.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

	/**
	 * Supprime les item d'un utilisateur
	 * 
	 * @param environment
	 * @param userId
	 * @return
	 */
	public int delete(Environment environment, String userId) throws DaoException {
        try {
            DeleteBuilder<UserKeyBeans, Integer> db = getDao(environment,
                    UserKeyBeans.class).deleteBuilder();
            // Deletes every key of the user in one statement and returns the number of rows
            // removed; the result is 0 when the user has none.
            db.where().eq("userId", Long.valueOf(userId));
            return db.delete();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
	}

    /**
     *
     * @param typeId
     * @return
     */
    public static Long recoverFormField(Long typeId) {
        // The type id must not be null, since equals is called on it. Any value other than the
        // three listed returns null.
        if (typeId.equals(-112L)) {
            return UserKeyBeans.SAMPLER_KEY_LABORATORYCARE;
        } else if (typeId.equals(-321L)) {
            return UserKeyBeans.SAMPLER_KEY_DEPOSITPLACE_PHARMACIE;
        } else if (typeId.equals(-249L)) {
            return UserKeyBeans.SAMPLER_KEY_DEPOSITPLACE;
        }
        return null;
    }
}
