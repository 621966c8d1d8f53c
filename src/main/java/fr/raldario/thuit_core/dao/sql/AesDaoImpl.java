/*
 * Gives local database access to AES records through ORMLite. It offers a lookup of the row whose
 * id is 1 and a merge by server PK that keeps the local pdf and uploaded values.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.AesBeans;
import fr.raldario.thuit_core.dao.AesDao;

import java.sql.SQLException;

public class AesDaoImpl extends AbstractDao<AesBeans> implements AesDao {

    public AesDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public AesBeans find(Environment environment, String stringPK) {
        return super.find(environment, stringPK, AesBeans.class);
    }

    public AesBeans find(Environment environment) throws DaoException {
        try {
            QueryBuilder<AesBeans, Integer> aes_qb = getDao(environment, AesBeans.class).queryBuilder();
            aes_qb.where().eq("id", 1);

            // get(0) throws IndexOutOfBoundsException when no row has id 1, and SQL errors are
            // wrapped in DaoException.
            return aes_qb.query().get(0);

        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    @Override
    public AesBeans saveByServerPK(Environment environment, AesBeans bean) throws DaoException {
        bean.setSync(true);
        AesBeans localBeans = findByServerPK(environment, bean.getServerPK(), (Class) bean.getClass());

        if (localBeans == null) {
            return create(environment, bean);
        }

        // The local id, pdf and uploaded flag replace the incoming values, so update targets the
        // existing row and does not overwrite those two fields with the server's.
        bean.setId(localBeans.getId());
        bean.setPdf(localBeans.getPdf());
        bean.setUploaded(localBeans.isUploaded());

        return update(environment, bean);
    }
}
