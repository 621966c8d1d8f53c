/*
 * Queries and stores analysis result headers in the local database with ORMLite. The list and
 * count overloads share one private where builder, so both apply the same filters, and a null
 * patient or read argument drops that filter. Saving a header also saves its result lines. The
 * header is saved first, then each line gets a reference back to the saved header, and the lines
 * are written through AnalysisResultDaoImpl by the matching save path.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.AnalysisResultBeans;
import fr.raldario.thuit_core.beans.AnalysisResultHeaderBeans;
import fr.raldario.thuit_core.dao.AnalysisResultHeaderDao;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class AnalysisResultHeaderDaoImpl extends AbstractDao<AnalysisResultHeaderBeans> implements AnalysisResultHeaderDao {

    public AnalysisResultHeaderDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public AnalysisResultHeaderBeans find(Environment pEnvironment, String pId) {
        return super.find(pEnvironment, pId, AnalysisResultHeaderBeans.class);
    }

    /**
     * Passing null as the patient matches every patient of the sampler.
     */
    public List<AnalysisResultHeaderBeans> find(Environment pEnvironment, String pSamplerId, Boolean pRread) throws DaoException {
        return find(pEnvironment, pSamplerId, null, pRread);
    }

    public List<AnalysisResultHeaderBeans> find(Environment pEnvironment, String pSamplerId, String pPatientId, Boolean pRread) throws DaoException {
        try {
            Where<AnalysisResultHeaderBeans, Integer> where = where(pEnvironment, pSamplerId, pPatientId, pRread);

            // Where.query runs the owning QueryBuilder, so the resultDate ordering set in where
            // applies.
            return where.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    public long count(Environment pEnvironment, String pSamplerId, Boolean pRread) throws DaoException {
        return count(pEnvironment, pSamplerId, null, pRread);
    }

    public long count(Environment pEnvironment, String pSamplerId, String pPatientId, Boolean pRread) throws DaoException {
        try {
            Where<AnalysisResultHeaderBeans, Integer> where = where(pEnvironment, pSamplerId, pPatientId, pRread);

            // countOf counts the same filtered rows that the matching find would return.
            return where.countOf();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Always restricts to the sampler's headers whose dateO is null. Patient and read filters are added only
     * when non-null, each joined with AND. Results come newest resultDate first.
     */
    private Where<AnalysisResultHeaderBeans, Integer> where(Environment pEnvironment, String pSamplerId, String pPatientId, Boolean pRead) throws DaoException {
        try {
            QueryBuilder<AnalysisResultHeaderBeans, Integer> queryBuilder = getDao(pEnvironment, AnalysisResultHeaderBeans.class).queryBuilder();
            Where<AnalysisResultHeaderBeans, Integer> where = queryBuilder.where();

            where.isNull("dateO");
            where.and();
            where.eq("samplerId", pSamplerId);

            if (pPatientId != null) {
                where.and();
                where.eq("patientId", pPatientId);
            }
            if (pRead != null) {
                where.and();
                where.eq("read", pRead);
            }

            // The ordering is set on the builder after the where clause and still applies, because
            // the returned Where belongs to this builder.
            queryBuilder.orderBy("resultDate", false);
            return where;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Returns the sampler's headers whose resultDate is strictly before pDate, without the dateO
     * filter and in no set order.
     */
    public List<AnalysisResultHeaderBeans> findOlder(Environment pEnvironment, String pSamplerId, Date pDate) throws DaoException {
        try {
            QueryBuilder<AnalysisResultHeaderBeans, Integer> queryBuilder = getDao(pEnvironment, AnalysisResultHeaderBeans.class).queryBuilder();
            Where<AnalysisResultHeaderBeans, Integer> where = queryBuilder.where();

            where.lt("resultDate", pDate);
            where.and();
            where.eq("samplerId", pSamplerId);

            return where.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    @Override
    public AnalysisResultHeaderBeans save(Environment pEnvironment, AnalysisResultHeaderBeans pBean) throws DaoException {
        // The header is saved before its lines, so each line can point at the header object that
        // this save returned.
        AnalysisResultHeaderBeans resultHeaderBeans = super.save(pEnvironment, pBean);

        // getResultLines must not return null, or this loop throws NullPointerException.
        for (AnalysisResultBeans bean : resultHeaderBeans.getResultLines()) {
            bean.setHeader(resultHeaderBeans);
        }

        AnalysisResultDaoImpl dao = new AnalysisResultDaoImpl(mContext);
        dao.save(pEnvironment, resultHeaderBeans.getResultLines());

        return resultHeaderBeans;
    }

    @Override
    public AnalysisResultHeaderBeans saveByServerPK(Environment pEnvironment, AnalysisResultHeaderBeans pBean) throws DaoException {
        AnalysisResultHeaderBeans resultHeaderBeans = super.saveByServerPK(pEnvironment, pBean);

        for (AnalysisResultBeans bean : resultHeaderBeans.getResultLines()) {
            bean.setHeader(resultHeaderBeans);
        }

        AnalysisResultDaoImpl dao = new AnalysisResultDaoImpl(mContext);
        // The lines are also stored by server PK, the same way the header itself was stored.
        dao.saveByServerPK(pEnvironment, resultHeaderBeans.getResultLines());

        return resultHeaderBeans;
    }
}
