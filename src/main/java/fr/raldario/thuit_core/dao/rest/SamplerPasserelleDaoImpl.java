/*
 * Mirrors sampler-passerelle records between the REST server and the local store. create posts a
 * bean and inserts the server's reply through the sql DAO's create. update puts the bean to its
 * server key and writes the reply through the sql DAO's update. find fetches by sampler key and
 * saves the first bean by server key. Each request runs inside a RestMethod handed to tryThis and
 * stores the server's first returned bean rather than the bean passed in, and delete throws
 * UnsupportedOperationException.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.SamplerPasserelleBeans;
import fr.raldario.thuit_core.dao.SamplerPasserelleDao;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

/**
 * @see fr.raldario.thuit_core.dao.SamplerPasserelleDao
 */
public class SamplerPasserelleDaoImpl extends AbstractDao implements SamplerPasserelleDao {

    public SamplerPasserelleDaoImpl(Context mContext) {
        super(mContext);
    }

    /**
     * The empty map means samplerPasserelle/add has no URI variables. pBean is passed as the body,
     * and the first bean of the reply is what gets inserted, so an empty reply makes get(0) throw
     * IndexOutOfBoundsException.
     */
    @Override
    public SamplerPasserelleBeans create(final Environment pEnvironment, final SamplerPasserelleBeans pBean) {
        return tryThis(new RestMethod<SamplerPasserelleBeans>() {
            @Override
            public SamplerPasserelleBeans execute() throws DaoException {
                // préparation des params
                Map<String, Object> map = new HashMap<>();
                // lancement de l'échange
                SamplerPasserelleBeans response = exchange(pEnvironment, HttpMethod.POST, "samplerPasserelle/add", map, pBean).getBeans().get(0);
                // sauvegarde locale de la réponse
                return new fr.raldario.thuit_core.dao.sql.SamplerPasserelleDaoImpl(mContext).create(pEnvironment, response);
            }
        });
    }

    @Override
    public SamplerPasserelleBeans find(final Environment pEnvironment, final String pPK) {
        return tryThis(new RestMethod<SamplerPasserelleBeans>() {
            @Override
            public SamplerPasserelleBeans execute() throws DaoException {
                Map<String, Object> map = new HashMap<>();
                // pPK fills {samplerPk} in samplerPasserelle/search/sampler/..., so the record is
                // looked up by sampler key. Only the first match is saved, and an empty list makes
                // get(0) throw IndexOutOfBoundsException.
                map.put("samplerPk", pPK);
                // requete query
                ListResponse<SamplerPasserelleBeans> listResponse = exchange(pEnvironment, HttpMethod.GET, "samplerPasserelle/search/sampler/{samplerPk}", map);
                // sauvegarde en base du bean diffusé par le webservice
                return new fr.raldario.thuit_core.dao.sql.SamplerPasserelleDaoImpl(mContext).saveByServerPK(pEnvironment, listResponse.getBeans().get(0));
            }
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        // The anonymous subclass keeps ListResponse<SamplerPasserelleBeans> as the runtime
        // response type despite erasure.
        return new ParameterizedTypeReference<ListResponse<SamplerPasserelleBeans>>(){};
    }

    @Override
    public SamplerPasserelleBeans update(final Environment pEnvironment, final SamplerPasserelleBeans pBean) {
        return tryThis(new RestMethod<SamplerPasserelleBeans>() {
            @Override
            public SamplerPasserelleBeans execute() throws DaoException {
                // préparation des params
                Map<String, Object> map = new HashMap<>();
                // The path key is the bean's own server key, so pBean needs one before this is
                // called; the reply's first bean goes to the sql DAO's update.
                map.put("stringPk", pBean.getServerPK());
                // requete query
                ListResponse<SamplerPasserelleBeans> listResponse = exchange(pEnvironment, HttpMethod.PUT, "samplerPasserelle/update/{stringPk}", map, pBean);
                // sauvegarde en base du bean diffusé par le webservice
                return new fr.raldario.thuit_core.dao.sql.SamplerPasserelleDaoImpl(mContext).update(pEnvironment, listResponse.getBeans().get(0));
            }
        });
    }

    @Override
    public int delete(Environment environment, SamplerPasserelleBeans samplerPasserelleBeans) {
        throw new UnsupportedOperationException();
    }
}
