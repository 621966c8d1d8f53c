/*
 * Gives local database access to analyses, where lookup by key delegates to the base SQL DAO's
 * generic find with the AnalysisBeans class.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.dao.AnalysisDao;

public class AnalysisDaoImpl extends AbstractDao<AnalysisBeans> implements AnalysisDao {

    public AnalysisDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public AnalysisBeans find(Environment pEnvironment, String pId) {
        return super.find(pEnvironment, pId, AnalysisBeans.class);
    }
}
