/*
 * Reads catalog entries from a REST service and passes what comes back to saveByServerPK on the
 * sql package's CatalogDaoImpl, returning that call's result. Each read builds a map of URI
 * template variables and calls exchange inside an anonymous RestMethod that is handed to tryThis.
 * Create, update and delete are not supported and throw UnsupportedOperationException.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;
import android.text.TextUtils;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class CatalogDaoImpl extends AbstractDao implements CatalogDao {

    public CatalogDaoImpl(final Context pContext) {
        super(pContext);
    }

    @Override
    public CatalogBeans create(final Environment pEnvironment, final CatalogBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CatalogBeans update(final Environment pEnvironment, final CatalogBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(final Environment pEnvironment, final CatalogBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CatalogBeans find(final Environment pEnvironment, final String pServerPK) {
        // The request is made in the execute body of the RestMethod passed to tryThis, not
        // directly in this method.
        return tryThis(new RestMethod<CatalogBeans>() {
            @Override
            public CatalogBeans execute() throws DaoException {
                final Map<String, Object> params = new HashMap<String, Object>();
                // The key must match the {stringPK} placeholder in the path below, where the
                // server key is put into the URI as given.
                params.put("stringPK", pServerPK);
                @SuppressWarnings("unchecked")
                final ListResponse<CatalogBeans> o = exchange(pEnvironment, HttpMethod.GET, "catalog/search/{stringPK}", params);
                // An empty reply yields null rather than an exception, and when the reply has
                // several beans only the first is kept.
                if (o.isEmpty()) {
                    return null;
                }
                // The fully qualified name is needed because the sql DAO has the same simple name
                // as this class; a new one is built on each call with the same context.
                return new fr.raldario.core.dao.sql.CatalogDaoImpl(mContext).saveByServerPK(pEnvironment, o.getBeans().get(0));
            }
        });
    }

    @Override
    public List<CatalogBeans> findByType(final Environment pEnvironment, final long pType) {
        return tryThis(new RestMethod<List<CatalogBeans>>() {
            @Override
            public List<CatalogBeans> execute() throws DaoException {
                final Map<String, Object> params = new HashMap<String, Object>();
                // The long is boxed into the map and expanded into {type}. The reply is not
                // checked for emptiness, so an empty list is passed on as it is.
                params.put("type", pType);
                @SuppressWarnings("unchecked")
                final ListResponse<CatalogBeans> o = exchange(pEnvironment, HttpMethod.GET, "catalog/search/type/{type}", params);
                return new fr.raldario.core.dao.sql.CatalogDaoImpl(mContext).saveByServerPK(pEnvironment, o.getBeans());
            }
        });
    }

    public List<CatalogBeans> findByTypes(final Environment pEnvironment, final Long[] pTypes) throws DaoException {
        return tryThis(new RestMethod<List<CatalogBeans>>() {
            @Override
            public List<CatalogBeans> execute() throws DaoException {
                final Map<String, Object> params = new HashMap<String, Object>();
                // The types are joined into one path segment, so {3L, 7L} becomes "3#7" for
                // {type}.
                params.put("type", TextUtils.join("#", pTypes));
                @SuppressWarnings("unchecked")
                final ListResponse<CatalogBeans> o = exchange(pEnvironment, HttpMethod.GET, "catalog/search/types/{type}", params);
                return new fr.raldario.core.dao.sql.CatalogDaoImpl(mContext).saveByServerPK(pEnvironment, o.getBeans());
            }
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<CatalogBeans>>() {};
    }

}
