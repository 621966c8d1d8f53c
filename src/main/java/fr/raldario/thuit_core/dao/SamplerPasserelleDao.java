package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.thuit_core.beans.SamplerPasserelleBeans;

/**
 * Access to the samplers' private-sales accounts.
 */
public interface SamplerPasserelleDao extends Dao<SamplerPasserelleBeans> {
}
