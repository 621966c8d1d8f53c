package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.thuit_core.beans.SentenceBeans;

/**
 * Access to the sentences of an appointment.
 */
public interface SentenceDao extends Dao<SentenceBeans> {
}
