/*
 * Downloads the patient-sampler records of the environment's user in pages and stores each page
 * locally. findBySampler takes the sampler id from the environment's user and calls the paged
 * exchange overload with a LimitHandler. The handler's publish saves every delivered page through
 * the sql-package PatientSamplerDaoImpl's saveByServerPK. Nothing is returned, so results end up
 * only in the local store, and the CRUD methods throw UnsupportedOperationException.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.PatientSamplerBeans;
import fr.raldario.thuit_core.dao.PatientSamplerDao;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

/**
 * @see fr.raldario.thuit_core.dao.PatientSamplerDao
 */
public class PatientSamplerDaoImpl extends AbstractDao implements PatientSamplerDao {

    public PatientSamplerDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public PatientSamplerBeans create(Environment environment, PatientSamplerBeans patientSamplerBeans) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PatientSamplerBeans find(Environment environment, String patientSamplerBeans) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PatientSamplerBeans update(Environment environment, PatientSamplerBeans patientSamplerBeans) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment environment, PatientSamplerBeans patientSamplerBeans) {
        throw new UnsupportedOperationException();
    }


    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<PatientSamplerBeans>>(){};
    }


    /**
     * pEnvironment.getUser() must be non-null, otherwise the getServerPK() call throws
     * NullPointerException before any request is made.
     */
    public void findBySampler(final Environment pEnvironment) throws DaoException {

        tryThis(new RestMethod<Void>() {

            @Override
            public Void execute() throws DaoException {

                Map<String, Object> map = new HashMap<>();
                // Only samplerId goes into the map; position and quantity are not set here and
                // travel with the paged exchange call.
                map.put("samplerId", pEnvironment.getUser().getServerPK());
                // récupération paginée, par paquets de 200
                exchange(pEnvironment, HttpMethod.GET, "patientSampler/search/sampler/{samplerId}?position={position}&quantity={quantity}", map,
                    200, new AbstractDao.LimitHandler<PatientSamplerBeans>() {

                        @Override
                        public void publish(ListResponse<PatientSamplerBeans> listResponse) throws DaoException {
                            // Saving happens in publish, once per delivered page, rather than once
                            // after the whole download.
                            new fr.raldario.thuit_core.dao.sql.PatientSamplerDaoImpl(mContext).saveByServerPK(pEnvironment, listResponse.getBeans());
                        }
                    });

                // RestMethod<Void> must return something, and null is the only value of type Void.
                return null;

            }

        });
    }

}
