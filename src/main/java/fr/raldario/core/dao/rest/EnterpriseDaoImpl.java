/*
 * Reads enterprises from a REST service, either all of them or only those of one entity type. It
 * passes the beans to saveByServerPK on the sql package's EnterpriseDaoImpl and returns that
 * call's result. Each read runs in an anonymous RestMethod given to tryThis. Lookup by key,
 * create, update and delete throw UnsupportedOperationException.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.EnterpriseDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class EnterpriseDaoImpl extends AbstractDao implements EnterpriseDao {

    public EnterpriseDaoImpl(Context context) {
        super(context);
    }

    @Override
    public EnterpriseBeans find(Environment pEnvironment, String pServerPK) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EnterpriseBeans create(Environment pEnvironment, EnterpriseBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EnterpriseBeans update(Environment pEnvironment, EnterpriseBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment pEnvironment, EnterpriseBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<EnterpriseBeans> findByEntityType(final Environment pEnvironment, final long pEntityType) {
        return tryThis(new RestMethod<List<EnterpriseBeans>>() {
            @Override
            public List<EnterpriseBeans> execute() throws DaoException {
                final Map<String, Object> params = new HashMap<String, Object>();
                // The long is boxed into the map and expanded into {entityType} in the path.
                params.put("entityType", pEntityType);
                @SuppressWarnings("unchecked")
                final ListResponse<EnterpriseBeans> o = exchange(pEnvironment, HttpMethod.GET, "enterprise/search/entityType/{entityType}", params);
                return new fr.raldario.core.dao.sql.EnterpriseDaoImpl(mContext).saveByServerPK(pEnvironment, o.getBeans());
            }
        });
    }

    public List<EnterpriseBeans> findAll(final Environment pEnvironment) throws DaoException {
        return tryThis(new RestMethod<List<EnterpriseBeans>>() {
            @Override
            public List<EnterpriseBeans> execute() throws DaoException {
                final Map<String, Object> params = new HashMap<String, Object>();
                @SuppressWarnings("unchecked")
                final ListResponse<EnterpriseBeans> o = exchange(pEnvironment, HttpMethod.GET, "enterprise/search", params);
                // Whatever the size of the server list, including empty, it is handed to the sql
                // DAO and that DAO's result is returned.
                return new fr.raldario.core.dao.sql.EnterpriseDaoImpl(mContext).saveByServerPK(pEnvironment, o.getBeans());
            }
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<EnterpriseBeans>>() {};
    }

}
