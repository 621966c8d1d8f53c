/*
 * Local database access to entity comments: find passes the class token to AbstractDao's generic
 * find so the lookup targets the entityComment table, and nothing else is overridden here.
 */
package fr.raldario.core.dao.sql;

import android.content.Context;

import fr.raldario.core.beans.EntityCommentBeans;
import fr.raldario.core.dao.EntityCommentDao;
import fr.raldario.core.dao.environment.Environment;

/**
 * Implémentation du dao des commentaires des entités
 */
@Deprecated
public class EntityCommentDaoImpl extends AbstractDao<EntityCommentBeans> implements EntityCommentDao {

	public EntityCommentDaoImpl(Context context) {
		super(context);
	}

	@Override
	public EntityCommentBeans find(Environment environment, String id) {
		return super.find(environment, id, EntityCommentBeans.class);
	}
}
