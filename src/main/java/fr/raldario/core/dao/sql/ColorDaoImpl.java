/*
 * Reads tube colors: all of them, or only those referenced by a laboratory's biology analyses,
 * ordered by color order.
 */
package fr.raldario.core.dao.sql;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.BiologyAnalysisBeans;
import fr.raldario.core.beans.ColorBeans;
import fr.raldario.core.dao.ColorDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ColorDaoImpl extends AbstractDao<ColorBeans> implements ColorDao {
    public ColorDaoImpl(Context context) {
        super(context);
    }

    @Override
    public ColorBeans find(Environment env, String id) {
        return super.find(env, id, ColorBeans.class);
    }

    /**
     * Returns every color row, with no dateO filter and no ordering.
     */
    @Override
    public List<ColorBeans> find(Environment env) {
        try {
            return getDao(env, ColorBeans.class).queryForAll();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Works in two passes. It loads the laboratory's analyses and refreshes each analysis's tube
     * to read its server key. It then queries the colors whose server key is in that set. The set
     * drops duplicates, so ten analyses sharing two tube colors give a two-element IN list.
     */
    public List<ColorBeans> findByLaboratory(Environment env, String laboratoryPk) throws DaoException {
        try {
            Set<String> colors = new HashSet<String>();
            final Dao<ColorBeans, Integer> colorRequest = getDao(env, ColorBeans.class);

            //récupération des analyses liées à ce laboratoire
            final QueryBuilder<BiologyAnalysisBeans, Integer> biologyAnalysisQueryBuilder =
                    getDao(env, BiologyAnalysisBeans.class).queryBuilder();
            final Where<BiologyAnalysisBeans, Integer> where = biologyAnalysisQueryBuilder.where();
            where.eq("laboratoryPK", laboratoryPk);

            //récupération des serverPKs des couleurs associées à ce laboratoire
            List<BiologyAnalysisBeans> biologyAnalysis = biologyAnalysisQueryBuilder.query();
            for (BiologyAnalysisBeans bio : biologyAnalysis) {
                colorRequest.refresh(bio.getColorCodedTube());
                // A tube with no server key is recorded as the string "0", so it can only match a
                // color whose serverPK is that string.
                colors.add(bio.getColorCodedTube().getServerPK() == null ? "0" : bio.getColorCodedTube().getServerPK());
            }

            //récupération des couleurs possibles
            final QueryBuilder<ColorBeans, Integer> qb = colorRequest.queryBuilder();
            final Where<ColorBeans, Integer> where2 = qb.where();
            where2.in("serverPK", colors);

            //trie ascendant avec priorité à l'ordre des couleurs, puis leurs serverPKs
            qb.orderBy("orderNumber", true);
            // serverPK breaks ties between colors that share an orderNumber, so their order does
            // not depend on the database.
            qb.orderBy("serverPK", true);
            return qb.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }


}
