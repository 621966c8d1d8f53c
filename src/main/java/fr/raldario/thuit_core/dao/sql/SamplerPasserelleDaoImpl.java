/*
 * Looks up stored sampler gateway accounts in the local database, by local key or by server key,
 * through the base DAO's generic lookups.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.SamplerPasserelleBeans;
import fr.raldario.thuit_core.dao.SamplerPasserelleDao;

public class SamplerPasserelleDaoImpl extends AbstractDao<SamplerPasserelleBeans> implements SamplerPasserelleDao {

    public SamplerPasserelleDaoImpl(Context context) {
        super(context);
    }

    /**
     * Lookup by local key, delegated with the bean class; unlike findByServerPK, it declares no
     * DaoException.
     */
    @Override
    public SamplerPasserelleBeans find(Environment environment, String localPk) {
        return super.find(environment, localPk, SamplerPasserelleBeans.class);
    }

    /**
     * The account shares its key with its sampler, so the sampler's server key finds it.
     */
    @Override
    public SamplerPasserelleBeans findByServerPK(Environment environment, String serverPK) throws DaoException {
        // The base class runs the query on the server key column; this method only supplies the
        // bean class that picks the table.
        return super.findByServerPK(environment, serverPK, SamplerPasserelleBeans.class);
    }
}
