package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.thuit_core.beans.ArticleBeans;

/**
 * Access to the articles that can be ordered.
 */
public interface ArticleDao extends Dao<ArticleBeans> {
}
