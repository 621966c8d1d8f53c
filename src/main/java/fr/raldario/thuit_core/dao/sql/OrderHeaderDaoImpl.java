/*
 * Reads and writes order headers together with their lines in the local database. Both save and
 * saveByServerPK write the header through the base class and then write each line, after pointing
 * the line at the saved header so its non-null foreign column is filled. Reads rely on the
 * header's eager line collection. If a line fails to write, DaoException is thrown after the
 * header has already gone through the base save.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.OrderHeaderBeans;
import fr.raldario.thuit_core.beans.OrderLineBeans;
import fr.raldario.thuit_core.dao.OrderHeaderDao;

import java.sql.SQLException;
import java.util.List;

/**
 * Orders are saved with their lines, which have no DAO of their own.
 */
public class OrderHeaderDaoImpl extends AbstractDao<OrderHeaderBeans> implements OrderHeaderDao {

    public OrderHeaderDaoImpl(Context context) {
        super(context);
    }

    @Override
    public OrderHeaderBeans find(Environment environment, String localPk) {
        return super.find(environment, localPk, OrderHeaderBeans.class);
    }

    /**
     * The sampler's orders not deleted, newest first.
     */
    @Override
    public List<OrderHeaderBeans> findBySampler(Environment environment, String samplerPK) throws DaoException {
        try {
            QueryBuilder<OrderHeaderBeans, Integer> orderQb = getDao(environment, OrderHeaderBeans.class).queryBuilder();
            // The three calls that follow chain into samplerId = samplerPK AND dateO IS NULL, and
            // where.and() joins the two clauses around it.
            Where<OrderHeaderBeans, Integer> where = orderQb.where();
            where.eq("samplerId", samplerPK);
            where.and();
            where.isNull("dateO");
            // Passing false sorts by date descending, so an order dated the 10th comes before one
            // dated the 3rd.
            orderQb.orderBy("orderDate", false);
            return orderQb.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Orders still waiting to be sent to the server.
     */
    public List<OrderHeaderBeans> findNotSync(Environment environment) throws DaoException {
        try {
            QueryBuilder<OrderHeaderBeans, Integer> orderQb = getDao(environment, OrderHeaderBeans.class).queryBuilder();
            // Headers built with the no-argument constructor start with sync false, so they are
            // listed here until their flag is set to true.
            orderQb.where().eq("sync", false);
            return orderQb.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Saves the header, then each line by its local id.
     */
    @Override
    public OrderHeaderBeans save(Environment environment, OrderHeaderBeans bean) throws DaoException {
        // The header is saved first so that it has its local id before the lines point to it.
        OrderHeaderBeans header = super.save(environment, bean);
        try {
            Dao<OrderLineBeans, Integer> lineDao = getDao(environment, OrderLineBeans.class);
            for (OrderLineBeans line : header.getOrderLineList()) {
                // The line receives the saved instance, so its foreign column stores that header's
                // id, which canBeNull = false requires.
                line.setOrderHeader(header);
                // createOrUpdate decides by the line's local id, inserting when no row has that id
                // and updating otherwise.
                lineDao.createOrUpdate(line);
            }
        } catch (SQLException e) {
            throw new DaoException(e);
        }
        return header;
    }

    /**
     * Saves the header, then each line, by their server keys. Lines are marked synced like the
     * header.
     */
    @Override
    public OrderHeaderBeans saveByServerPK(Environment environment, OrderHeaderBeans bean) throws DaoException {
        OrderHeaderBeans header = super.saveByServerPK(environment, bean);
        try {
            Dao<OrderLineBeans, Integer> lineDao = getDao(environment, OrderLineBeans.class);
            for (OrderLineBeans line : header.getOrderLineList()) {
                line.setOrderHeader(header);
                // The flag is set before the write, so created rows and updated rows both store
                // sync true.
                line.setSync(true);
                // Lines are matched by server key rather than local id, because server copies come
                // without local ids. If several rows share a key, the first one returned is used.
                OrderLineBeans entry = lineDao.queryBuilder().where().eq("serverPK", line.getServerPK()).queryForFirst();
                if (entry == null) {
                    lineDao.create(line);
                } else {
                    // Copying the local id makes the update hit the existing row. For example, a
                    // stored row with id 7 and an incoming line with the same server key end up as
                    // one row with id 7.
                    line.setId(entry.getId());
                    lineDao.update(line);
                }
            }
        } catch (SQLException e) {
            throw new DaoException(e);
        }
        return header;
    }
}
