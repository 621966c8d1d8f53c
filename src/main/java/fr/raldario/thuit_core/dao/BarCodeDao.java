package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.thuit_core.beans.BarCodeBeans;

/**
 * Access to the bar codes of an appointment.
 */
public interface BarCodeDao extends Dao<BarCodeBeans> {
}
