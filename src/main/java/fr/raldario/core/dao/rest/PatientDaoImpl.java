/*
 * Moves patient data between the server and the local SQL store. Each network method here ends by
 * handing the returned beans to the SQL PatientDaoImpl, which saves them keyed by server PK or by
 * external PK. findBySampler pages through the environment user's patients. saveByExternalPK
 * creates or updates one patient, and findByExternalPK looks one up. find, create, update and
 * delete throw UnsupportedOperationException.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.beans.PatientBeans;
import fr.raldario.core.dao.PatientDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class PatientDaoImpl extends AbstractDao implements PatientDao {

    public PatientDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public PatientBeans find(final Environment pEnvironment, String pKey) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PatientBeans create(final Environment pEnvironment, final PatientBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PatientBeans update(final Environment pEnvironment, final PatientBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(final Environment pEnvironment, final PatientBeans pBean) {
        throw new UnsupportedOperationException();
    }

    public void findBySampler(final Environment pEnvironment) throws DaoException {
        // The RestMethod yields null; the useful effect is the local save done in publish.
        tryThis(new RestMethod<Void>() {
            @Override
            public Void execute() throws DaoException {
                Map<String, Object> params = new HashMap<String, Object>();
                // The sampler id is the server PK of the environment's user, so the search is
                // limited to that user's patients.
                params.put("samplerId", pEnvironment.getUser().getServerPK());
                // position and quantity are not put in params here. This exchange overload is
                // given 200 and a LimitHandler instead, and publish stores the beans of a received
                // ListResponse locally by server PK.
                exchange(pEnvironment, HttpMethod.GET, "patient/search/sampler/{samplerId}?position={position}&quantity={quantity}", params, 200, new LimitHandler<PatientBeans>() {
                    @Override
                    public void publish(ListResponse<PatientBeans> pResponse) throws DaoException {
                        (new fr.raldario.core.dao.sql.PatientDaoImpl(mContext)).saveByServerPK(pEnvironment, pResponse.getBeans());
                    }
                });
                return null;
            }
        });
    }

    public PatientBeans saveByExternalPK(final Environment pEnvironment, final PatientBeans pBean) throws DaoException {
        return tryThis(new RestMethod<PatientBeans>() {
            @Override
            public PatientBeans execute() throws DaoException {
                final Map<String, Object> params = new HashMap<String, Object>();
                final ListResponse<PatientBeans> response;
                // A bean with no server PK is POSTed as new. Otherwise it is PUT, addressed by its
                // external PK rather than its server PK.
                if (pBean.getServerPK() == null) {
                    response = PatientDaoImpl.this.exchange(pEnvironment, HttpMethod.POST, "patient/add/externalPK", params, pBean);
                } else {
                    params.put("externalPK", pBean.getExternalPk());
                    response = PatientDaoImpl.this.exchange(pEnvironment, HttpMethod.PUT, "patient/update/externalPK/{externalPK}", params, pBean);
                }
                // Only the first bean of the response is used. With an empty list, get(0) throws
                // here.
                final PatientBeans bean = response.getBeans().get(0);
                // The result is the bean as saved locally by external PK, not the server's raw
                // copy.
                return new fr.raldario.core.dao.sql.PatientDaoImpl(mContext).saveByExternalPK(pEnvironment, bean);
            }
        });
    }

    @Override
    public PatientBeans findByExternalPK(final Environment pEnvironment, final String pExternalPK) {
        return tryThis(new RestMethod<PatientBeans>() {
            @Override
            public PatientBeans execute() throws DaoException {
                final Map<String, Object> params = new HashMap<String, Object>();
                params.put("externalPK", pExternalPK);
                final ListResponse<PatientBeans> response = exchange(pEnvironment, HttpMethod.GET, "patient/search/externalPK/{externalPK}", params);
                // A missing or empty response means no patient has that external PK. In that case
                // null is returned and the local store is left untouched.
                if (response == null || response.isEmpty()) {
                    return null;
                }
                return new fr.raldario.core.dao.sql.PatientDaoImpl(mContext).saveByExternalPK(pEnvironment, response.getBeans().get(0));
            }
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        // The anonymous subclass keeps ListResponse<PatientBeans> as a full generic type for
        // deserializing response bodies.
        return new ParameterizedTypeReference<ListResponse<PatientBeans>>() {
        };
    }
}
