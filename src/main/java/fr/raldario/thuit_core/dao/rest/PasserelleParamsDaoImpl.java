/*
 * Fetches the passerelle parameters from the REST server and stores them locally.
 * find(Environment) queries passerelleParams/search with no URI variables and takes the first
 * returned bean. It passes that bean to the sql-package PasserelleParamsDaoImpl's saveByServerPK
 * and returns what that call gives back.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.PasserelleParamsBeans;
import fr.raldario.thuit_core.dao.PasserelleParamsDao;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

/**
 * @see fr.raldario.thuit_core.dao.PasserelleParamsDao
 */
public class PasserelleParamsDaoImpl extends AbstractDao implements PasserelleParamsDao {

    public PasserelleParamsDaoImpl(Context mContext) {
        super(mContext);
    }

    @Override
    public PasserelleParamsBeans create(Environment environment, PasserelleParamsBeans passerelleParamsBeans) {
        return null;
    }

    /**
     * This overload takes no key, unlike find(Environment, String), so the lookup depends on the
     * environment alone; the request runs inside a RestMethod handed to tryThis.
     */
    @Override
    public PasserelleParamsBeans find(final Environment pEnvironment) throws DaoException {
        return  tryThis(new RestMethod<PasserelleParamsBeans>() {
            @Override
            public fr.raldario.thuit_core.beans.PasserelleParamsBeans execute() throws DaoException {
                Map<String, Object> map = new HashMap<>();
                // requete query
                ListResponse<PasserelleParamsBeans> listResponse = exchange(pEnvironment, HttpMethod.GET, "passerelleParams/search", map);
                // Only the first bean is kept; an empty list makes get(0) throw
                // IndexOutOfBoundsException inside execute.
                return new fr.raldario.thuit_core.dao.sql.PasserelleParamsDaoImpl(mContext).saveByServerPK(pEnvironment, listResponse.getBeans().get(0));
            }
        });
    }

    @Override
    public PasserelleParamsBeans find(Environment environment, String pPK) {
        return null;
    }

    @Override
    public PasserelleParamsBeans update(Environment environment, PasserelleParamsBeans passerelleParamsBeans) {
        return null;
    }

    @Override
    public int delete(Environment environment, PasserelleParamsBeans passerelleParamsBeans) {
        return 0;
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        // The anonymous subclass keeps ListResponse<PasserelleParamsBeans> as the runtime response
        // type despite erasure.
        return new ParameterizedTypeReference<ListResponse<PasserelleParamsBeans>>(){};
    }
}
