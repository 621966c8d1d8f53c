/*
 * Sends new orders to the REST server and fetches a sampler's orders, storing each server reply
 * through the sql-package OrderHeaderDaoImpl. create posts the bean, marks the returned copy as
 * synced and saves it. findBySampler queries by sampler key and saves the whole list by server
 * key. find, update and delete throw UnsupportedOperationException.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.OrderHeaderBeans;
import fr.raldario.thuit_core.dao.OrderHeaderDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

/**
 * @see fr.raldario.thuit_core.dao.OrderHeaderDao
 */
public class OrderHeaderDaoImpl extends AbstractDao implements OrderHeaderDao {

    public OrderHeaderDaoImpl(Context mContext) {
        super(mContext);
    }

    @Override
    public OrderHeaderBeans find(Environment environment, String pPK) {
        throw new UnsupportedOperationException();
    }

    /**
     * The empty map means order/add has no URI variables. pBean is passed as the body, and the
     * first bean of the reply, not pBean, is what gets stored, so an empty reply makes get(0)
     * throw IndexOutOfBoundsException.
     */
    @Override
    public OrderHeaderBeans create(final Environment pEnvironment, final OrderHeaderBeans pBean) {
        return tryThis(new RestMethod<OrderHeaderBeans>() {
            @Override
            public OrderHeaderBeans execute() throws DaoException {
                // préparation des params
                Map<String, Object> map = new HashMap<>();
                // lancement de l'échange
                OrderHeaderBeans response = exchange(pEnvironment, HttpMethod.POST, "order/add", map, pBean).getBeans().get(0);
                // mis à jour du boolean sync
                response.setSync(true);
                // setSync(true) is applied before save, so the stored row is already flagged; this
                // path uses save, whereas findBySampler uses saveByServerPK.
                return new fr.raldario.thuit_core.dao.sql.OrderHeaderDaoImpl(mContext).save(pEnvironment, response);
            }
        });
    }

    @Override
    public OrderHeaderBeans update(Environment environment, OrderHeaderBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment environment, OrderHeaderBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        // The anonymous subclass keeps ListResponse<OrderHeaderBeans> as the runtime response type
        // despite erasure.
        return new ParameterizedTypeReference<ListResponse<OrderHeaderBeans>>(){};
    }

    @Override
    public List<OrderHeaderBeans> findBySampler(final Environment pEnvironment, final String pSamplerPK) throws DaoException {
        return tryThis(new RestMethod<List<OrderHeaderBeans>>() {
            @Override
            public List<OrderHeaderBeans> execute() throws DaoException {
                Map<String, Object> map = new HashMap<>();
                // pSamplerPK fills {samplerPK}, so "S1" gives order/search/sampler/S1.
                map.put("samplerPK", pSamplerPK);
                // requete query
                ListResponse<OrderHeaderBeans> listResponse = exchange(pEnvironment, HttpMethod.GET, "order/search/sampler/{samplerPK}", map);
                // The list handed back is saveByServerPK's result, not the raw response list.
                return new fr.raldario.thuit_core.dao.sql.OrderHeaderDaoImpl(mContext).saveByServerPK(pEnvironment, listResponse.getBeans());
            }
        });
    }
}
