package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.EstablishmentSampleBeans;

import java.util.List;

/**
 * Access to the sampling establishments.
 */
public interface EstablishmentSampleDao extends Dao<EstablishmentSampleBeans> {

    /**
     * Lists the establishments that collect samples.
     */
    List<EstablishmentSampleBeans> findCollector(Environment pEnvironment) throws DaoException;
    /**
     * Lists the establishments where the given sampler stands in for another one.
     */
    List<EstablishmentSampleBeans> findByAlternateSampler(Environment pEnvironment, Long pSamplerId) throws DaoException;
}
