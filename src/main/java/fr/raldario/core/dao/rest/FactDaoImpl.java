/*
 * Sends facts to a REST service, creating them with POST or changing them with PUT, and then hands
 * the server's reply bean to update on the sql package's FactDaoImpl. Both calls run in an
 * anonymous RestMethod given to tryThis. Lookup by key and delete throw
 * UnsupportedOperationException.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.FactDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class FactDaoImpl extends AbstractDao implements FactDao {

    public FactDaoImpl(Context context) {
        super(context);
    }

    @Override
    public FactBeans find(Environment pEnvironment, String pServerPK) {
        throw new UnsupportedOperationException();
    }

    @Override
    public FactBeans create(final Environment pEnvironment, final FactBeans pBean) {
        return tryThis(new RestMethod<FactBeans>() {
            @Override
            public FactBeans execute() throws DaoException {
                final Map<String, Object> params = new HashMap<String, Object>();
                @SuppressWarnings("unchecked")
                final ListResponse response = exchange(pEnvironment, HttpMethod.POST, "fact/add", params, pBean);
                // Takes the first bean of the reply and casts it, since the raw ListResponse holds
                // untyped beans. An empty reply list makes get(0) throw IndexOutOfBoundsException.
                final FactBeans bean = (FactBeans) response.getBeans().get(0);
                // The bean the server returned, not pBean, is passed to the sql update, so local
                // data follows what the server sent.
                return new fr.raldario.core.dao.sql.FactDaoImpl(mContext).update(pEnvironment, bean);
            }
        });
    }

    @Override
    public FactBeans update(final Environment pEnvironment, final FactBeans pBean) {
        return tryThis(new RestMethod<FactBeans>() {
            @Override
            public FactBeans execute() throws DaoException {
                final Map<String, Object> params = new HashMap<String, Object>();
                // The server key fills {stringPK}, and PUT sends pBean as the body. The reply is
                // then handled as in create.
                params.put("stringPK", pBean.getServerPK());
                @SuppressWarnings("unchecked")
                final ListResponse response = exchange(pEnvironment, HttpMethod.PUT, "fact/update/{stringPK}", params, pBean);
                final FactBeans bean = (FactBeans) response.getBeans().get(0);
                return new fr.raldario.core.dao.sql.FactDaoImpl(mContext).update(pEnvironment, bean);
            }
        });
    }

    @Override
    public int delete(Environment pEnvironment, FactBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<FactBeans>>() {};
    }

}
