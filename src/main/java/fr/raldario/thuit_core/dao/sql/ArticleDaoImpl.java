package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.sql.EnclosureDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.ArticleBeans;
import fr.raldario.thuit_core.dao.ArticleDao;

import java.sql.SQLException;
import java.util.List;

public class ArticleDaoImpl extends AbstractDao<ArticleBeans> implements ArticleDao {

    public ArticleDaoImpl(Context context) {
        super(context);
    }

    @Override
    public ArticleBeans find(Environment environment, String localPk) {
        return super.find(environment, localPk, ArticleBeans.class);
    }

    @Override
    public ArticleBeans findByServerPK(Environment environment, String serverPK) throws DaoException {
        return super.findByServerPK(environment, serverPK, ArticleBeans.class);
    }

    /**
     * Articles not deleted whose label or code contains the text (LIKE, so ASCII letters match in any case), sorted by label.
     * An empty text gives every article.
     */
    public List<ArticleBeans> findBySearch(Environment environment, String search) throws DaoException {
        try {
            QueryBuilder<ArticleBeans, Integer> articleQb = getDao(environment, ArticleBeans.class).queryBuilder();
            Where<ArticleBeans, Integer> where = articleQb.where();
            // The text goes in as an argument, so a quote in it cannot break the query.
            where.and(where.isNull("dateO"),
                    where.or(where.like("label", new SelectArg("%" + search + "%")), where.like("code", new SelectArg("%" + search + "%"))));
            articleQb.orderBy("label", true);
            return articleQb.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * The picture is saved first, so the article row can point to its local id.
     */
    @Override
    public ArticleBeans saveByServerPK(Environment environment, ArticleBeans article) throws DaoException {
        if (article.getEnclosure() != null) {
            new EnclosureDaoImpl(mContext).saveByServerPK(environment, article.getEnclosure());
        }
        return super.saveByServerPK(environment, article);
    }
}
