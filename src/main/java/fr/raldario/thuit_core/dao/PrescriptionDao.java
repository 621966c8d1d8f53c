package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.thuit_core.beans.PrescriptionBeans;

/**
 * Access to the prescriptions.
 */
public interface PrescriptionDao extends Dao<PrescriptionBeans> {
}
