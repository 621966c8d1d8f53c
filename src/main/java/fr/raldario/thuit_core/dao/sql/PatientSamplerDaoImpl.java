/*
 * Saves a patient-sampler link by server key after first saving, also by server key, the patient
 * and the sampler it carries. A null patient or sampler is skipped.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.sql.PatientDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.PatientSamplerBeans;
import fr.raldario.thuit_core.dao.PatientSamplerDao;

public class PatientSamplerDaoImpl extends AbstractDao<PatientSamplerBeans> implements PatientSamplerDao {

    public PatientSamplerDaoImpl(Context context) {
        super(context);
    }

    @Override
    public PatientSamplerBeans saveByServerPK(Environment environment, PatientSamplerBeans patientSamplerBeans) throws DaoException {
        // The linked patient and sampler are written before the link row itself, so those rows are
        // stored by the time the link is saved.
        if (patientSamplerBeans.getPatient() != null) {
            PatientDaoImpl patientDaoImpl = new PatientDaoImpl(mContext);
            patientDaoImpl.saveByServerPK(environment, patientSamplerBeans.getPatient());
        }

        if (patientSamplerBeans.getSampler() != null) {
            SamplerDaoImpl samplerDaoImpl = new SamplerDaoImpl(mContext);
            samplerDaoImpl.saveByServerPK(environment, patientSamplerBeans.getSampler());
        }

        return super.saveByServerPK(environment, patientSamplerBeans);
    }

    @Override
    public PatientSamplerBeans find(Environment environment, String localPk) {
        return null;
    }
}
