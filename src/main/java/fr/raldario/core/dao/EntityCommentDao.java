package fr.raldario.core.dao;

import fr.raldario.core.beans.EntityCommentBeans;

/**
 * Interface d'accés aux commentaires des entités
 */
@Deprecated
public interface EntityCommentDao extends Dao<EntityCommentBeans> {
}
