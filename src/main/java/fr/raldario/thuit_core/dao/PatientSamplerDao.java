package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.thuit_core.beans.PatientSamplerBeans;

/**
 * Access to the links between patients and samplers.
 */
public interface PatientSamplerDao extends Dao<PatientSamplerBeans> {
}
