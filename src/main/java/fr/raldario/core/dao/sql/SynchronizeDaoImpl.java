/*
 * Keeps one synchronisation record per URL, holding the date of the last synchronisation. Each
 * instance method gets its DAO from DatabaseHelper.getInstance for the stored context and the
 * given environment, and wraps SQLException in DaoException. The static find returns the stored
 * record for a URL, or an unsaved new one carrying only that URL. The static synchronize then
 * moves its date forward and writes it, so callers read with find and record with synchronize.
 */
package fr.raldario.core.dao.sql;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;

import fr.raldario.core.beans.Synchronize;
import fr.raldario.core.dao.SynchronizeDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.utils.DatabaseHelper;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;
import java.util.Date;

public class SynchronizeDaoImpl implements SynchronizeDao {
    private static final String TAG = "fr.raldario";

    private Context mContext;

    /**
     * Constructeur
     *
     * @param context
     */
    public SynchronizeDaoImpl(Context context) {
        mContext = context;
    }

    /**
     * Lecture d'un synchronize
     *
     * @param environment
     * @param syncId
     * @return
     * @throws DaoException
     */
    @Override
    public Synchronize find(Environment environment, int syncId)
            throws DaoException {
        try {
            // Looks up by the table's id; queryForId returns null when no row has that id.
            return getDao(environment).queryForId(syncId);
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Lecture d'un synchronize
     *
     * @param environment
     * @param url
     * @return
     * @throws DaoException
     */
    @Override
    public Synchronize findByUrl(Environment environment, String url) throws DaoException {
        try {
            // Returns the first record whose url column equals the given URL, or null when none
            // exists.
            return getDao(environment).queryBuilder().where().eq("url", url)
                    .queryForFirst();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Insertion d'un synchronize
     *
     * @param environment
     * @param synchronize
     * @return
     */
    @Override
    public Synchronize save(Environment environment, Synchronize synchronize) {
        try {
            // Logs the whole record at debug level before each write.
            Log.d(TAG, synchronize.toString());
            // createOrUpdate inserts the record when its id has no row, otherwise updates it; the
            // same object passed in is returned.
            getDao(environment).createOrUpdate(synchronize);
            return synchronize;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Crée le DAO
     */
    protected final Dao<Synchronize, Integer> getDao(Environment environment)
            throws DaoException {
        try {
            // The helper is requested again on every call.
            return DatabaseHelper.getInstance(mContext, environment).getDao(
                    Synchronize.class);
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Retourne le synchronize associé à l'url
     *
     * @param environment
     * @param url
     * @return
     * @throws DaoException
     */
    public static Synchronize find(Context context, Environment environment, String url) throws DaoException {
        // Récupération de la synchro
        Synchronize synchronize = new SynchronizeDaoImpl(context).findByUrl(environment, url);
        // A new record is not saved here; it reaches the database only through save or
        // synchronize.
        if (synchronize == null) {
            synchronize = new Synchronize();
            synchronize.setUrl(url);
        }
        return synchronize;
    }

    /**
     * Synchronization
     *
     * @param context
     * @param environment
     * @param synchronize
     * @throws DaoException
     */
    public static void synchronize(Context context, Environment environment, Synchronize synchronize, Date date)
            throws DaoException {
        // The stored date only moves forward: a null or earlier stored date is replaced, and a
        // later one is kept, though the record is still saved. A null date argument throws from
        // Date.before when a date is already stored.
        if (synchronize.getDate() == null || synchronize.getDate().before(date)) {
            synchronize.setDate(date);
        }
        new SynchronizeDaoImpl(context).save(environment, synchronize);
    }
}
