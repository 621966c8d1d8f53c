/*
 * Fetches the application parameters for the THUIT application from the REST server and stores
 * them in the local database. Only the find without a key is implemented, and every other
 * operation throws UnsupportedOperationException. The request runs inside the inherited tryThis
 * wrapper, and the response is read through the type that getClazz returns. The first returned
 * bean is handed to the SQL DAO of the same name, and the bean that DAO stores is what callers
 * receive.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;
import fr.raldario.thuit_core.dao.ThuitParamsDao;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class ThuitParamsDaoImpl extends AbstractDao implements ThuitParamsDao {

    public ThuitParamsDaoImpl(Context applicationContext) {
        super(applicationContext);
    }

    @Override
    public ThuitParamsBeans find(Environment environment, String stringPK) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ThuitParamsBeans find(final Environment pEnvironment) throws DaoException {
        return tryThis(new RestMethod<ThuitParamsBeans>() {

            @Override
            public ThuitParamsBeans execute() throws DaoException {
                Map<String, Object> uriVariables = new HashMap<String, Object>();
                uriVariables.put("application", "THUIT");

                // The {application} placeholder is filled from uriVariables, giving the path
                // applicationParams/search/application/THUIT.
                ListResponse<ThuitParamsBeans> response = exchange(pEnvironment, HttpMethod.GET, "applicationParams/search/application/{application}", uriVariables);

                fr.raldario.thuit_core.dao.sql.ThuitParamsDaoImpl dao = new fr.raldario.thuit_core.dao.sql.ThuitParamsDaoImpl(mContext);
                // Only the first bean is kept, and an empty bean list makes get(0) throw
                // IndexOutOfBoundsException. The result is the bean returned by the SQL DAO's
                // saveByServerPK, not the raw response bean.
                return dao.saveByServerPK(pEnvironment, response.getBeans().get(0));
            }
        });
    }

    @Override
    public ThuitParamsBeans create(Environment environment, ThuitParamsBeans pThuitParamsBeans) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ThuitParamsBeans update(Environment environment, ThuitParamsBeans pThuitParamsBeans) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment environment, ThuitParamsBeans pThuitParamsBeans) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        // The anonymous subclass keeps the full generic type ListResponse<ThuitParamsBeans> at
        // runtime, which a plain Class object would lose to erasure.
        return new ParameterizedTypeReference<ListResponse<ThuitParamsBeans>>(){};
    }
}
