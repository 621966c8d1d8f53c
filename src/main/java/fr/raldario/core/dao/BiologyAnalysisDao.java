/*
 * Extends the generic Dao for biology analyses with a lookup of one laboratory's analyses by
 * server key.
 */
package fr.raldario.core.dao;

import fr.raldario.core.beans.BiologyAnalysisBeans;
import fr.raldario.core.dao.environment.Environment;

import java.util.List;

public interface BiologyAnalysisDao extends Dao<BiologyAnalysisBeans> {
    List<BiologyAnalysisBeans> findByLaboratory(Environment environment, final String laboratoryServerPK);
}
