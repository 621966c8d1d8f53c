package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.thuit_core.beans.AnalysisResultHeaderBeans;

/**
 * Access to analysis results, header and lines.
 */
public interface AnalysisResultHeaderDao extends Dao<AnalysisResultHeaderBeans> {
}
