/*
 * Calls the tour endpoints of the REST server and copies the results into the local database
 * through the SQL TourDaoImpl, which each request builds afresh with the inherited mContext. The
 * two reads, find and findForTraction, store every returned tour keyed on its server PK. create
 * and update send one bean and write the server's first returned bean locally. save is the sync
 * entry point: it skips beans already marked as synced, chooses add or update by whether a server
 * PK exists, and returns the server's copy flagged as synced.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuit_core.dao.TourDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;

public class TourDaoImpl extends AbstractDao implements TourDao {

    public TourDaoImpl(Context applicationContext) {
        super(applicationContext);
    }

    @Override
    public TourBeans find(Environment environment, String stringPK) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<TourBeans> find(final Environment pEnvironment) throws DaoException {
        return tryThis(new RestMethod<List<TourBeans>>() {

            @Override
            public List<TourBeans> execute() throws DaoException {
                // The whole returned list is stored, and the list that the SQL DAO produces is
                // returned rather than the raw response.
                ListResponse<TourBeans> response = exchange(pEnvironment, HttpMethod.GET, "tour/search");

                fr.raldario.thuit_core.dao.sql.TourDaoImpl dao = new fr.raldario.thuit_core.dao.sql.TourDaoImpl(mContext);
                return dao.saveByServerPK(pEnvironment, response.getBeans());
            }
        });
    }

    /**
     * Lists the tours of one racing by passing pRacingPK as the {racingId} path segment, then
     * stores them the same way as find.
     */
    public List<TourBeans> findForTraction(final Environment pEnvironment, final String pRacingPK) throws DaoException {
        return tryThis(new RestMethod<List<TourBeans>>() {

            @Override
            public List<TourBeans> execute() throws DaoException {
                Map<String, Object> uriVariables = new HashMap<String, Object>();
                uriVariables.put("racingId", pRacingPK);

                ListResponse<TourBeans> response = exchange(pEnvironment, HttpMethod.GET, "tour/search/traction/{racingId}", uriVariables);

                fr.raldario.thuit_core.dao.sql.TourDaoImpl dao = new fr.raldario.thuit_core.dao.sql.TourDaoImpl(mContext);
                return dao.saveByServerPK(pEnvironment, response.getBeans());
            }
        });
    }

    @Override
    public TourBeans create(final Environment pEnvironment, final TourBeans pBean) {
        return tryThis(new RestMethod<TourBeans>() {

            @Override
            public TourBeans execute() throws DaoException {
                // An empty uriVariables map is passed because tour/add has no placeholders, and
                // pBean is sent as the request body.
                ListResponse<TourBeans> response = exchange(pEnvironment, HttpMethod.POST, "tour/add", new HashMap<String, Object>(), pBean);

                fr.raldario.thuit_core.dao.sql.TourDaoImpl dao = new fr.raldario.thuit_core.dao.sql.TourDaoImpl(mContext);
                // The bean as returned by the server is written through the SQL DAO's update, and
                // that stored bean is returned. An empty response list makes get(0) throw.
                return dao.update(pEnvironment, response.getBeans().get(0));
            }
        });
    }

    @Override
    public TourBeans update(final Environment pEnvironment, final TourBeans pBean) {
        return tryThis(new RestMethod<TourBeans>() {

            @Override
            public TourBeans execute() throws DaoException {
                Map<String, Object> uriVariables = new HashMap<String, Object>();
                uriVariables.put("stringPK", pBean.getServerPK());

                // Sends POST to tour/update/{stringPK} with the bean's server PK, while save
                // reaches the same path with PUT.
                ListResponse<TourBeans> response = exchange(pEnvironment, HttpMethod.POST, "tour/update/{stringPK}", uriVariables, pBean);

                fr.raldario.thuit_core.dao.sql.TourDaoImpl dao = new fr.raldario.thuit_core.dao.sql.TourDaoImpl(mContext);
                return dao.update(pEnvironment, response.getBeans().get(0));
            }
        });
    }

    public TourBeans save(final Environment pEnvironment, final TourBeans pBean) throws DaoException {
        if (pBean.isSync()) {
            return pBean;
        }

        return tryThis(new RestMethod<TourBeans>() {

            @Override
            public TourBeans execute() throws DaoException {
                Map<String, Object> uriVariables = new HashMap<String, Object>();

                // bean starts as the caller's object, so when an error is absorbed below, the
                // method returns it unchanged and still unsynced.
                TourBeans bean = pBean;

                try {
                    ListResponse<TourBeans> response = null;

                    // A null server PK selects POST tour/add. Otherwise the PK fills {stringPK}
                    // and PUT tour/update is used.
                    if (bean.getServerPK() == null) {
                        response = exchange(pEnvironment, HttpMethod.POST, "tour/add", uriVariables, bean);
                    } else {
                        uriVariables.put("stringPK", bean.getServerPK());
                        response = exchange(pEnvironment, HttpMethod.PUT, "tour/update/{stringPK}", uriVariables, bean);
                    }

                    bean = response.getBeans().get(0);
                    // Only the server's copy is flagged as synced, so a later save of this
                    // returned bean returns early without a request.
                    bean.setSync(true);

                } catch (HttpStatusCodeException e) {

                    // HTTP 400 and 500 are absorbed and the original unsynced bean is returned, so
                    // a later save sends it again. Any other status code is rethrown. For example,
                    // a 404 propagates but a 500 does not.
                    if ((!e.getStatusCode().equals(HttpStatus.BAD_REQUEST)) && (!e.getStatusCode().equals(HttpStatus.INTERNAL_SERVER_ERROR))) {
                        throw e;
                    }
                }

                return bean;
            }
        });
    }

    @Override
    public int delete(Environment environment, TourBeans pTourBeans) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        // The anonymous subclass keeps ListResponse<TourBeans> at runtime, where erasure would
        // otherwise drop the element type.
        return new ParameterizedTypeReference<ListResponse<TourBeans>>() {};
    }
}
