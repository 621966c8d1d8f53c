/*
 * Adds two multi-photo fact queries on top of the core REST FactDaoImpl. One lists facts for a
 * sampler, and the other narrows them to one patient and appointment. Each saves the returned
 * facts by server key through the core sql FactDaoImpl and returns that call's result.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.rest.FactDaoImpl;
import fr.raldario.core.dao.utils.DaoException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpMethod;

/**
 * tryThis, exchange and mContext come from the inherited hierarchy. RestMethod is written as
 * AbstractDao.RestMethod because it is a nested type of AbstractDao.
 */
public class ThuitFactDaoImpl extends FactDaoImpl {

    public ThuitFactDaoImpl(Context pContext) {
        super(pContext);
    }


    public List<FactBeans> findPatientsAttachments(final Environment pEnvironment, final String pSamplerId) throws DaoException {

        return tryThis(new AbstractDao.RestMethod<List<FactBeans>>() {
            @Override
            public List<FactBeans> execute() throws DaoException {
                Map<String, Object> map = new HashMap<>();
                map.put("samplerId", pSamplerId);

                // requete query
                ListResponse<FactBeans> listResponse = exchange(pEnvironment, HttpMethod.GET, "fact/search/multiPhotos/sampler/{samplerId}", map);

                // The core sql FactDaoImpl is named in full because the core REST FactDaoImpl is
                // imported under the same simple name.
                return new fr.raldario.core.dao.sql.FactDaoImpl(mContext).saveByServerPK(pEnvironment, listResponse.getBeans());
            }
        });
    }


    public List<FactBeans> findPatientAttachment(final Environment pEnvironment, final String pPatientPK, final String pAppointmentPK) throws DaoException {

        return tryThis(new AbstractDao.RestMethod<List<FactBeans>>() {
            @Override
            public List<FactBeans> execute() throws DaoException {
                Map<String, Object> map = new HashMap<>();
                // A null appointment key becomes "0" so the path stays complete: with
                // pAppointmentPK null and pPatientPK "12", the request is
                // fact/search/multiPhotos/appointment/0/patient/12.
                map.put("appointment", (pAppointmentPK == null) ? "0" : pAppointmentPK);
                map.put("patient", pPatientPK);

                // requete query
                ListResponse<FactBeans> listResponse = exchange(pEnvironment, HttpMethod.GET, "fact/search/multiPhotos/appointment/{appointment}/patient/{patient}", map);

                return new fr.raldario.core.dao.sql.FactDaoImpl(mContext).saveByServerPK(pEnvironment, listResponse.getBeans());
            }
        });
    }

}
