package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.thuit_core.beans.DrugBeans;

/**
 * Access to the drugs of an appointment.
 */
public interface DrugDao extends Dao<DrugBeans> {
}
