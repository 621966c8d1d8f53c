package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.thuit_core.beans.AnalysisBeans;

/**
 * Access to the analyses of an appointment.
 */
public interface AnalysisDao extends Dao<AnalysisBeans> {
}
