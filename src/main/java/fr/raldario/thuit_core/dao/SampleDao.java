package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.thuit_core.beans.SampleBeans;

/**
 * Access to the samples of an appointment.
 */
public interface SampleDao extends Dao<SampleBeans> {
}
