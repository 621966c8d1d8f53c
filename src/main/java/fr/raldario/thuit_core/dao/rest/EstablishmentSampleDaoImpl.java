/*
 * Reads establishment samples from the REST server and keeps a local copy of what comes back. Each
 * supported query fills a map of URI variables and calls the inherited exchange inside a
 * RestMethod handed to tryThis. It then passes the returned beans to the sql-package
 * EstablishmentSampleDaoImpl's saveByServerPK and returns that call's result rather than the raw
 * response. create, update and delete throw UnsupportedOperationException, so only reads go
 * through this class.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.EstablishmentSampleBeans;
import fr.raldario.thuit_core.dao.EstablishmentSampleDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

/**
 * @see fr.raldario.thuit_core.dao.EstablishmentSampleDao
 */
public class EstablishmentSampleDaoImpl extends AbstractDao implements EstablishmentSampleDao {

    /**
     * The Context goes to AbstractDao; the RestMethod bodies later read it back as the inherited
     * mContext to open the sql DAO.
     */
    public EstablishmentSampleDaoImpl(Context mContext) {
        super(mContext);
    }

    @Override
    public EstablishmentSampleBeans create(final Environment environment, EstablishmentSampleBeans establishmentSampleBeans) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EstablishmentSampleBeans find(final Environment pEnvironment, final String pPK) {
        return tryThis(new RestMethod<EstablishmentSampleBeans>() {
            @Override
            public EstablishmentSampleBeans execute() throws DaoException {
                Map<String, Object> map = new HashMap<>();
                // The key stringPk supplies the value for the {stringPk} placeholder, so a pPK of
                // "42" asks for establishmentSample/search/42.
                map.put("stringPk", pPK);
                // requete query
                ListResponse<EstablishmentSampleBeans> listResponse = exchange(pEnvironment, HttpMethod.GET, "establishmentSample/search/{stringPk}", map);
                // Only the first returned bean is saved and returned; an empty bean list makes
                // get(0) throw IndexOutOfBoundsException inside execute. The sql DAO is named in
                // full because it shares this class's simple name.
                return new fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl(mContext).saveByServerPK(pEnvironment, listResponse.getBeans().get(0));
            }
        });
    }

    @Override
    public List<EstablishmentSampleBeans> findCollector(final Environment pEnvironment) throws DaoException {
        return tryThis(new RestMethod<List<EstablishmentSampleBeans>>() {
            @Override
            public List<EstablishmentSampleBeans> execute() throws DaoException {
                Map<String, Object> map = new HashMap<>();
                // requete query
                ListResponse<EstablishmentSampleBeans> listResponse = exchange(pEnvironment, HttpMethod.GET, "establishmentSample/search", map);
                // The empty map matches a path with no placeholders; the whole returned list is
                // saved by server key.
                return new fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl(mContext).saveByServerPK(pEnvironment, listResponse.getBeans());
            }
        });
    }

    @Override
    public EstablishmentSampleBeans update(Environment environment, EstablishmentSampleBeans establishmentSampleBeans) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment environment, EstablishmentSampleBeans establishmentSampleBeans) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        // The trailing {} creates an anonymous subclass, so the full generic type
        // ListResponse<EstablishmentSampleBeans> survives erasure and can be read at runtime.
        return new ParameterizedTypeReference<ListResponse<EstablishmentSampleBeans>>(){};
    }


    @Override
    public List<EstablishmentSampleBeans> findByAlternateSampler(final Environment pEnvironment, final Long pSamplerId) throws DaoException {
        return tryThis(new RestMethod<List<EstablishmentSampleBeans>>() {
            @Override
            public List<EstablishmentSampleBeans> execute() throws DaoException {
                Map<String, Object> map = new HashMap<>();
                // Here the key is a Long, unlike the String key of find, and fills {samplerId}: 5L
                // gives establishmentSample/search/alternateSampler/5.
                map.put("samplerId", pSamplerId);

                // requete query
                ListResponse<EstablishmentSampleBeans> listResponse = exchange(pEnvironment, HttpMethod.GET, "establishmentSample/search/alternateSampler/{samplerId}", map);
                return new fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl(mContext).saveByServerPK(pEnvironment, listResponse.getBeans());
            }
        });

    }
}
