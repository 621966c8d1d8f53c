/*
 * Queries catalog entries of one numeric type through the shared DAO base. It leaves out rows
 * whose dateO is set and sorts by display order, then by label.
 */
package fr.raldario.core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;
import java.util.List;

/**
 * Implémentation du DAO <code>CatalogDao</code>
 */
public class CatalogDaoImpl extends AbstractDao<CatalogBeans> implements CatalogDao {

    public CatalogDaoImpl(Context context) {
        super(context);
    }

    @Override
    public CatalogBeans find(Environment env, String id) {
        return super.find(env, id, CatalogBeans.class);
    }

    @Override
    public CatalogBeans findByServerPK(Environment env, String serverPk) throws DaoException {
        return super.findByServerPK(env, serverPk, CatalogBeans.class);
    }

    /**
     * The raw ORDER BY sorts by orderNumber, then by label through SQLite's NOCASE collation.
     * Labels are compared ignoring case, so "apple" sorts before "Banana".
     */
    @Override
    public List<CatalogBeans> findByType(Environment env, long type) {
        try {
            final QueryBuilder<CatalogBeans, Integer> qb = getDao(env, CatalogBeans.class).queryBuilder();
            final Where<CatalogBeans, Integer> where = qb.where();
            //recherche sur le type
            where.eq("type", type);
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

    /**
     * Returns a single entry of the type, or null when none matches. Rows with the larger
     * defaultValue come first. Ties fall back to orderNumber and label, so without a default the
     * result is the first row in findByType's order.
     */
    public CatalogBeans findDefault(Environment env, long type) throws DaoException {
        try {
            final QueryBuilder<CatalogBeans, Integer> qb = getDao(env, CatalogBeans.class).queryBuilder();
            final Where<CatalogBeans, Integer> where = qb.where();
            //recherche sur le type
            where.eq("type", type);
            where.and();

            //non supprimé
            where.isNull("dateO");

            //on trie en mettant la valeur par défaut au premier rang
            qb.orderByRaw("defaultValue DESC, orderNumber, label COLLATE NOCASE");

            return qb.queryForFirst();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }
}
