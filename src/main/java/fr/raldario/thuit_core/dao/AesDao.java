package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.thuit_core.beans.AesBeans;

/**
 * Access to the AES entries (mail, SMS and PDF) of a sampler.
 */
public interface AesDao extends Dao<AesBeans> {
}
