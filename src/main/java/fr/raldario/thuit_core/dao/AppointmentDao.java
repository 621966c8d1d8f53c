/*
 * Declares the appointment data-access contract: besides the generic Dao operations, a lookup by
 * sampler with a since value and a reference time, and the renewable appointments of one patient.
 */
package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.AppointmentBeans;

import java.util.Date;
import java.util.List;

public interface AppointmentDao extends Dao<AppointmentBeans> {

    List<AppointmentBeans> findBySampler(Environment pEnvironment, String pSamplerPK, String pSince, Date pNow) throws DaoException;
    List<AppointmentBeans> findRenewableByPatient(Environment pEnvironment, String pPatientPK) throws DaoException;
}
