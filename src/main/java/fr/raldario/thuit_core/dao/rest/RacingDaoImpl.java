/*
 * Reads racing records from the REST server and caches them through the sql-package RacingDaoImpl.
 * find(Environment, String) fetches one record by key and saves the first bean. find(Environment)
 * fetches the full list through the exchange overload that takes no variable map and saves every
 * bean by server key. Both run inside a RestMethod passed to tryThis and return saveByServerPK's
 * result rather than the raw response. create, update and delete throw
 * UnsupportedOperationException.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.RacingBeans;
import fr.raldario.thuit_core.dao.RacingDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

/**
 * @see fr.raldario.thuit_core.dao.RacingDao
 */
public class RacingDaoImpl extends AbstractDao implements RacingDao {

    public RacingDaoImpl(Context mContext) {
        super(mContext);
    }

    @Override
    public RacingBeans create(Environment environment, RacingBeans racingBeans) {
        throw new UnsupportedOperationException();
    }

    @Override
    public RacingBeans find(final Environment pEnvironment, final String pPK) {
        return tryThis(new RestMethod<RacingBeans>() {
            @Override
            public RacingBeans execute() throws DaoException {
                Map<String, Object> map = new HashMap<>();
                // stringPk fills {stringPk}, so a pPK of "7" gives racing/search/7. Only the first
                // returned bean is saved, and an empty list makes get(0) throw
                // IndexOutOfBoundsException.
                map.put("stringPk", pPK);
                // requete query
                ListResponse<RacingBeans> listResponse = exchange(pEnvironment, HttpMethod.GET, "racing/search/{stringPk}", map);
                // sauvegarde en base du bean diffusé par le webservice
                return new fr.raldario.thuit_core.dao.sql.RacingDaoImpl(mContext).saveByServerPK(pEnvironment, listResponse.getBeans().get(0));
            }
        });
    }

    /**
     * No key and no map are needed here, since racing/search has no placeholders and the map-less
     * exchange overload is used.
     */
    @Override
    public List<RacingBeans> find(final Environment pEnvironment) throws DaoException {
        return tryThis(new RestMethod<List<RacingBeans>>() {
            @Override
            public List<RacingBeans> execute() throws DaoException {
                // requete query
                ListResponse<RacingBeans> listResponse = exchange(pEnvironment, HttpMethod.GET, "racing/search");
                // sauvegarde en base du bean diffusé par le webservice
                List<RacingBeans> results = listResponse.getBeans();
                // The method returns the list produced by saveByServerPK, not the response list
                // itself.
                return new fr.raldario.thuit_core.dao.sql.RacingDaoImpl(mContext).saveByServerPK(pEnvironment, results);
            }
        });
    }

    @Override
    public RacingBeans update(Environment environment, RacingBeans racingBeans) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment environment, RacingBeans racingBeans) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        // The anonymous subclass keeps ListResponse<RacingBeans> as the runtime response type
        // despite erasure.
        return new ParameterizedTypeReference<ListResponse<RacingBeans>>(){};
    }

    @Override
    public RacingBeans findByServerPK(Environment environment, String pServerPK) throws DaoException {
        return null;
    }
}
