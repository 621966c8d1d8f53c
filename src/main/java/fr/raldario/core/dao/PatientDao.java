/*
 * Adds to the generic patient Dao a lookup of one patient by its external key in an environment.
 */
package fr.raldario.core.dao;

import fr.raldario.core.beans.PatientBeans;
import fr.raldario.core.dao.environment.Environment;

/**
 * Interface d'accès aux {@link PatientBeans}
 */
public interface PatientDao extends Dao<PatientBeans> {
    PatientBeans findByExternalPK(Environment environment, String patientExternalPK);
}
