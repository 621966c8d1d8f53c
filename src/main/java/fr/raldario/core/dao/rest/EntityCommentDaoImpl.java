/*
 * Marked @Deprecated. It fetches the entity comments tied to one sampler key from a REST service
 * and passes them to saveByServerPK on the sql package's EntityCommentDaoImpl, returning that
 * call's result. Lookup by key, create, update and delete throw UnsupportedOperationException.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.EntityCommentBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.EntityCommentDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

@Deprecated
public class EntityCommentDaoImpl extends AbstractDao implements EntityCommentDao {

    public EntityCommentDaoImpl(Context context) {
        super(context);
    }

    @Override
    public EntityCommentBeans find(Environment pEnvironment, String pServerPK) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EntityCommentBeans create(Environment pEnvironment, EntityCommentBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EntityCommentBeans update(Environment pEnvironment, EntityCommentBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment pEnvironment, EntityCommentBeans pBean) {
        throw new UnsupportedOperationException();
    }

    public List<EntityCommentBeans> findBySampler(final Environment pEnvironment, final String pSamplerPK) throws DaoException {
        return tryThis(new RestMethod<List<EntityCommentBeans>>() {
            @Override
            public List<EntityCommentBeans> execute() throws DaoException {
                final Map<String, Object> params = new HashMap<String, Object>();
                // The key is put into the map under the name of the {samplerPK} placeholder and
                // expanded into the path as given.
                params.put("samplerPK", pSamplerPK);
                @SuppressWarnings("unchecked")
                final ListResponse<EntityCommentBeans> o = exchange(pEnvironment, HttpMethod.GET, "entityComment/search/sampler/{samplerPK}", params);
                // An empty reply is not treated specially; its list goes to the sql DAO like any
                // other.
                return new fr.raldario.core.dao.sql.EntityCommentDaoImpl(mContext).saveByServerPK(pEnvironment, o.getBeans());
            }
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<EntityCommentBeans>>() {};
    }

}
