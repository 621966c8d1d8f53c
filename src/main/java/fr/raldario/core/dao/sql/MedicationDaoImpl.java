/*
 * Reads medication rows through the shared DAO base: by local id, all at once, or by type with
 * deleted rows left out.
 */
package fr.raldario.core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.MedicationBeans;
import fr.raldario.core.dao.MedicationDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;
import java.util.List;

/**
 *
 * DAO des médicaments
 *
 */
public class MedicationDaoImpl extends AbstractDao<MedicationBeans> implements MedicationDao {

	public MedicationDaoImpl(Context context) {
        super(context);
    }

    @Override
    public MedicationBeans find(Environment env, String id) {
        return super.find(env, id, MedicationBeans.class);
    }

    /**
     * Returns every row, including those whose dateO is set, in no set order.
     */
    @Override
    public List<MedicationBeans> find(Environment env) {
        try {
            return getDao(env, MedicationBeans.class).queryForAll();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Matches the typeId column and keeps rows with an empty dateO. It sorts by orderNumber, then
     * by label ignoring case through SQLite's NOCASE collation.
     */
    @Override
    public List<MedicationBeans> findByType(Environment environment, long type) {
        try {
            final QueryBuilder<MedicationBeans, Integer> qb = getDao(environment, MedicationBeans.class).queryBuilder();
            final Where<MedicationBeans, Integer> where = qb.where();
    
			//recherche sur le type
			where.eq("typeId", type);
			where.and();

			//non supprimé
			where.isNull("dateO");

			//trie ascendant avec priorité à l'ordre d'affichage, puis le label
			qb.orderByRaw("orderNumber, label COLLATE NOCASE");

			return qb.query();

		} catch (SQLException e) {
			throw new DaoException(e);
		}
    }

}
