/*
 * Authenticates the environment's user against the server and pushes user updates. connect calls
 * the Spring template directly instead of the exchange helper. That lets it read the response Date
 * header and the HTTP status of failures, and turn each into its own exception type. update sends
 * a PUT and stores the server's answer locally by server PK. find, create and delete throw
 * UnsupportedOperationException.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.beans.UserBeans;
import fr.raldario.core.dao.UserDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.dao.utils.HourException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;

public class UserDaoImpl extends AbstractDao implements UserDao {

    public UserDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public UserBeans find(final Environment pEnvironment, String pKey) {
        throw new UnsupportedOperationException();
    }

    @Override
    public UserBeans create(final Environment pEnvironment, final UserBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public UserBeans update(final Environment pEnvironment, final UserBeans pBean) {
        return tryThis(new RestMethod<UserBeans>() {
            @Override
            public UserBeans execute() throws DaoException {
                Map<String, Object> params = new HashMap<String, Object>();
                // The path variable is the bean's server PK, so the bean must already exist on the
                // server.
                params.put("stringPK", pBean.getServerPK());
                UserBeans bean = exchange(pEnvironment, HttpMethod.PUT, "user/update/{stringPK}", params, pBean).getBeans().get(0);
                // The password that was sent is copied onto the returned bean, so the local record
                // keeps it whatever the server put in that field.
                bean.setPassword(pBean.getPassword());
                return new fr.raldario.core.dao.sql.UserDaoImpl(mContext).saveByServerPK(pEnvironment, bean);
            }
        });
    }

    @Override
    public int delete(final Environment pEnvironment, final UserBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public UserBeans connect(final Environment pEnvironment) {
        try {
            HttpEntity<?> entity = getEntity(pEnvironment);
            String url = getUrl(pEnvironment, "user/connect");
            // The empty map fills no URL variables. The body is read as the type given by
            // getClazz.
            ResponseEntity<ListResponse<UserBeans>> response = getTemplate(pEnvironment).exchange(url, HttpMethod.GET, entity, getClazz(), new HashMap<String, String>());
            // This rejects a gap of more than 15 minutes between the server and device clocks, in
            // either direction. A missing Date header gives -1 and is rejected.
            if (Math.abs(response.getHeaders().getDate() - new Date().getTime()) > 900000) {
                throw new HourException("Mettez votre smarphone à l'heure pour vous connecter!!!");
            }
            ListResponse<UserBeans> completeResponse = response.getBody();
            // A body with no user counts as a failed login. A null body would throw
            // NullPointerException here, which the last catch wraps in DaoException.
            if (completeResponse.isEmpty()) {
                throw new LoginException("Aucun utilisateur retourné!");
            }
            return completeResponse.getBeans().get(0);
        } catch (HttpClientErrorException pE) {
            // Client error statuses map to distinct exceptions: 401 to LoginException, 410 to
            // UpdateException, 499 to ResetException, and any other to DaoException. Exceptions
            // thrown inside a catch block are not caught by the sibling catches below.
            if (pE.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                throw new LoginException(pE);
            }
            if (pE.getStatusCode() == HttpStatus.GONE) {
                throw new UpdateException(pE);
            }
            if (pE.getStatusCode().value() == 499) {
                throw new ResetException(pE);
            }
            throw new DaoException(pE);
        } catch (HourException | LoginException pE) {
            throw pE;
        } catch (Exception pE) {
            throw new DaoException(pE);
        }
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        // connect passes this type reference straight to the template's exchange, so the body is
        // deserialized as ListResponse<UserBeans>.
        return new ParameterizedTypeReference<ListResponse<UserBeans>>() {
        };
    }
}
