/*
 * Gives read access to sentence records by delegating lookups to the generic base DAO.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.thuit_core.beans.SentenceBeans;
import fr.raldario.thuit_core.dao.SentenceDao;

public class SentenceDaoImpl extends AbstractDao<SentenceBeans> implements SentenceDao {

	public SentenceDaoImpl(Context context) {
		super(context);
	}

	/**
	 * The argument named serverPK is handed to the base find as its key argument, unchanged.
	 */
	@Override
	public SentenceBeans find(Environment environment, String serverPK) {
		return super.find(environment, serverPK, SentenceBeans.class);
	}

}
