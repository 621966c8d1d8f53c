/*
 * Reads and writes a laboratory's biology analyses through the shared DAO base class. The two list
 * queries filter on the laboratory key and an empty dateO, then pass the results to fill. fill
 * refreshes each analysis's color-coded tube from the color table so the tube's fields beyond its
 * id are loaded. Saving by server key writes the tube color first, then the analysis.
 */
package fr.raldario.core.dao.sql;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.BiologyAnalysisBeans;
import fr.raldario.core.beans.ColorBeans;
import fr.raldario.core.dao.BiologyAnalysisDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;
import java.util.List;

public class BiologyAnalysisDaoImpl extends AbstractDao<BiologyAnalysisBeans> implements BiologyAnalysisDao {

    public BiologyAnalysisDaoImpl(Context context) {
        super(context);
    }

    /**
     * Returns the laboratory's non-deleted analyses, grouped by sample nature and then by label;
     * an unknown laboratory key gives an empty list.
     */
    @Override
    public List<BiologyAnalysisBeans> findByLaboratory(Environment env, String laboratoryServerPK) {
        try {
            final QueryBuilder<BiologyAnalysisBeans, Integer> qb = getDao(env, BiologyAnalysisBeans.class).queryBuilder();
            final Where<BiologyAnalysisBeans, Integer> where = qb.where();
            //recherche sur le laboratoire
            where.eq("laboratoryPK", laboratoryServerPK);
            where.and();

            //non supprimé
            where.isNull("dateO");

            //trie ascendant sur la nature de l'échantillon envoyé, puis le label
            qb.orderBy("sentSampleNature", true);
            qb.orderBy("label", true);
            List<BiologyAnalysisBeans> beanList = qb.query();

            //remplissage de la couleur de tube de chaque analyse
            fill(env, beanList);

            return beanList;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Keeps only analyses used at least once and puts the most used first. For example, counts 5,
     * 2 and 2 come back as the 5, then the two 2s ordered by label.
     */
    public List<BiologyAnalysisBeans> findByMostFrequent(Environment env, String laboratoryServerPK) throws DaoException {
        try {
            final QueryBuilder<BiologyAnalysisBeans, Integer> qb = getDao(env, BiologyAnalysisBeans.class).queryBuilder();
            final Where<BiologyAnalysisBeans, Integer> where = qb.where();
            //recherche sur le laboratoire
            where.eq("laboratoryPK", laboratoryServerPK);
            where.and();

            //non supprimé
            where.isNull("dateO");
            where.and();

            //entrée ayant au moins 1 clic
            where.gt("useCount", 0);

            //ordre descendant sur ce nombre de clic
            qb.orderBy("useCount", false);
            //trie ascendant sur le label en cas de nombre de clic égal
            qb.orderBy("label", true);

            List<BiologyAnalysisBeans> beanList = qb.query();

            //remplissage de la couleur de tube de chaque analyse
            fill(env, beanList);

            return beanList;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * fill runs only on a hit, so a missing key returns null without querying the color table.
     */
    @Override
    public BiologyAnalysisBeans findByServerPK(Environment environment, String serverPK) throws DaoException {
        BiologyAnalysisBeans result = super.findByServerPK(environment, serverPK, BiologyAnalysisBeans.class);
        if (result != null) {
            fill(environment, result);
        }
        return result;
    }

    /**
     * The id must be a decimal integer string, since the base lookup parses it with
     * Integer.parseInt before querying.
     */
    @Override
    public BiologyAnalysisBeans find(Environment environment, String id) {
        return super.find(environment, id, BiologyAnalysisBeans.class);
    }

    /**
     * The tube color is saved by its own server key before the analysis, so a color not yet stored
     * locally exists first. When called from the base class's list save, this override runs inside
     * that method's transaction.
     */
    @Override
    public BiologyAnalysisBeans saveByServerPK(Environment environment, BiologyAnalysisBeans data) throws DaoException {
        new ColorDaoImpl(mContext).saveByServerPK(environment, data.getColorCodedTube());
        return super.saveByServerPK(environment, data);
    }

    /**
     * Reloads the tube's columns from the color table using the id already set on it; a failed
     * refresh is rethrown as DaoException.
     */
    private void fill(Environment env, BiologyAnalysisBeans o) throws DaoException {
        Dao<ColorBeans, Integer> colorBeanDao = getDao(env, ColorBeans.class);
        try {
            colorBeanDao.refresh(o.getColorCodedTube());
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Runs one refresh per element, so a list of n analyses costs n extra reads.
     */
    private void fill(Environment env, List<BiologyAnalysisBeans> objs) throws DaoException {
        for (BiologyAnalysisBeans o : objs) {
            fill(env, o);
        }
    }
}
