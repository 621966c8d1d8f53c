package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.thuit_core.beans.AnalysisResultBeans;

/**
 * Stores the lines of analysis results. The header DAO points each line at its header first.
 */
public class AnalysisResultDaoImpl extends AbstractDao<AnalysisResultBeans> {

    public AnalysisResultDaoImpl(Context context) {
        super(context);
    }
}
