package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.thuit_core.beans.RacingDepositBeans;

/**
 * Access to the deposit steps of a racing.
 */
public interface RacingDepositDao extends Dao<RacingDepositBeans> {
}
