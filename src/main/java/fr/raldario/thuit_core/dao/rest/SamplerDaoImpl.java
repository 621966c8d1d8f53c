/*
 * Handles sampler accounts over REST: login through connect, lookup by server key, and update.
 * update and findByServerPK follow the RestMethod and tryThis pattern and store the server's reply
 * through the sql-package SamplerDaoImpl. connect instead calls the RestTemplate directly, so it
 * can read the response headers for a clock check and turn client errors into login-specific
 * exceptions. connect returns the bean without saving it, and create, find and delete throw
 * UnsupportedOperationException.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.dao.utils.HourException;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.dao.SamplerDao;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;

/**
 * @see fr.raldario.thuit_core.dao.SamplerDao
 */
public class SamplerDaoImpl extends AbstractDao implements SamplerDao {

    public SamplerDaoImpl(Context mContext) {
        super(mContext);
    }

    @Override
    public SamplerBeans create(Environment environment, SamplerBeans samplerBeans) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SamplerBeans find(Environment environment, String samplerBeans) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SamplerBeans update(final Environment pEnvironment, final SamplerBeans pBean) {
        return tryThis(new RestMethod<SamplerBeans>() {
            @Override
            public SamplerBeans execute() throws DaoException {
                // préparation des params
                Map<String, Object> map = new HashMap<>();
                // The bean's own server key selects the resource, and pBean itself is sent as the
                // body.
                map.put("stringPK", pBean.getServerPK());
                // lancement de l'échange
                SamplerBeans response = exchange(pEnvironment, HttpMethod.PUT, "sampler/update/{stringPK}", map, pBean).getBeans().get(0);
                // This uses saveByServerPKNoPassword rather than the saveByServerPK of
                // findByServerPK; an empty reply makes get(0) throw IndexOutOfBoundsException
                // first.
                return new fr.raldario.thuit_core.dao.sql.SamplerDaoImpl(mContext).saveByServerPKNoPassword(pEnvironment, response);
            }
        });
    }

    @Override
    public int delete(Environment environment, SamplerBeans samplerBeans) {
        throw new UnsupportedOperationException();
    }

    /**
     * The request is assembled by hand from getEntity, getUrl and getTemplate, with getClazz() as
     * the response type, so the full ResponseEntity, headers included, is available.
     */
    public SamplerBeans connect(Environment pEnvironment) {
        try {
            // récupération de l'entité httpEntity
            HttpEntity httpEntity = getEntity(pEnvironment);
            // construction de l'url
            String url = getUrl(pEnvironment, "sampler/connect");
            // lancement de l'échange
            ResponseEntity<ListResponse<SamplerBeans>> responseEntity = getTemplate(pEnvironment).exchange(url, HttpMethod.GET, httpEntity, getClazz());

            // vérification de l'heure du device
            long l = responseEntity.getHeaders().getDate() - new Date().getTime();
            // l is the server Date header minus the device clock, in ms; 900000 ms is 15 minutes.
            // With the server at 10:20:00 and the device at 10:00:00, l = 1200000 and login is
            // refused. A device more than 15 minutes ahead of the server, or a missing Date header
            // (Spring gives -1), yields a strongly negative l and is refused as well.
            if(Math.abs(l) > 900000) {
                // HourException and the LoginException below are thrown inside the try but are not
                // HttpClientErrorException, so the catch leaves them as they are.
                throw new HourException("Mettez votre smarphone à l'heure pour vous connecter!!!");
            } else {
                ListResponse<SamplerBeans> response = responseEntity.getBody();
                // An empty user list counts as a failed login; otherwise only the first bean is
                // returned, and nothing is stored locally.
                if (response.isEmpty()) {
                    throw new LoginException("Aucun utilisateur retourné!");
                }
                return response.getBeans().get(0);
            }
        } catch (HttpClientErrorException ex) {
            // 401 UNAUTHORIZED and 423 LOCKED map to LoginException, 410 GONE to UpdateException
            // and 421 DESTINATION_LOCKED to ResetException. Any other client error, such as 404,
            // is rethrown unchanged.
            if(ex.getStatusCode() == HttpStatus.UNAUTHORIZED || ex.getStatusCode() == HttpStatus.LOCKED) {
                throw new LoginException(ex);
            } else if(ex.getStatusCode() == HttpStatus.GONE) {
                throw new UpdateException(ex);
            } else if(ex.getStatusCode() == HttpStatus.DESTINATION_LOCKED) {
                throw new ResetException(ex);
            } else {
                throw ex;
            }
        }
    }

    @Override
    public SamplerBeans findByServerPK(final Environment pEnvironment, final String pServerPK) {
        return tryThis(new RestMethod<SamplerBeans>() {
            @Override
            public SamplerBeans execute() throws DaoException {
                // string params
                Map<String, Object> map = new HashMap<>();
                map.put("stringPK", pServerPK);
                // With no typed variable to infer from, the type argument is given explicitly;
                // Java requires a qualifier for that, hence SamplerDaoImpl.this from inside the
                // anonymous class.
                List<SamplerBeans> results = SamplerDaoImpl.this.<SamplerBeans>exchange(pEnvironment, HttpMethod.GET, "sampler/search/{stringPK}", map).getBeans();
                // An empty result returns null instead of failing on get(0), and nothing is saved.
                if (results.isEmpty()) {
                    return null;
                }
                return new fr.raldario.thuit_core.dao.sql.SamplerDaoImpl(mContext).saveByServerPK(pEnvironment, results.get(0));
            }
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        // connect passes this directly to the RestTemplate as the response type.
        return new ParameterizedTypeReference<ListResponse<SamplerBeans>>(){};
    }
}
