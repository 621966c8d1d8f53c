package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.SamplerEstablishmentBeans;

import java.sql.SQLException;

/**
 * Stores the establishments of the samplers. The sampler DAO points each entry at its sampler
 * first.
 */
public class SamplerEstablishmentDaoImpl extends AbstractDao<SamplerEstablishmentBeans> {

    public SamplerEstablishmentDaoImpl(Context context) {
        super(context);
    }

    /**
     * The entry for the sampling establishment with this server id, or null if there is none.
     */
    public SamplerEstablishmentBeans findByEstablishmentSample(Environment environment, long establishmentSampleId) throws DaoException {
        try {
            QueryBuilder<SamplerEstablishmentBeans, Integer> samplerEstablishmentQb = getDao(environment, SamplerEstablishmentBeans.class).queryBuilder();
            samplerEstablishmentQb.where().eq("establishmentSampleId", establishmentSampleId);
            return samplerEstablishmentQb.queryForFirst();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }
}
