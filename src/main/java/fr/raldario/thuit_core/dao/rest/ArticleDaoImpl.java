/*
 * Fetches the full article list from the REST server and stores it in the local SQL article store,
 * the only operation the class supports. getClazz returns the typed ListResponse<ArticleBeans>
 * reference to the base class, and mContext from the base class builds the SQL DAO that receives
 * the beans.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.ArticleBeans;
import fr.raldario.thuit_core.dao.ArticleDao;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

/**
 * Implémentation Rest de la classe {@link ArticleDao}
 *
 */
public class ArticleDaoImpl extends AbstractDao implements ArticleDao {

	/**
	 * Constructeur avec données spécifique de la classe
	 * 
	 * @param pContext
	 */
	public ArticleDaoImpl(final Context pContext) {
		super(pContext);
	}

	@Override
	protected ParameterizedTypeReference<ListResponse<ArticleBeans>> getClazz() {
		// The anonymous subclass keeps the ListResponse<ArticleBeans> generic type available at
		// runtime.
		return new ParameterizedTypeReference<ListResponse<ArticleBeans>>() {
		};
	}
	
	@Override
	public ArticleBeans find(final Environment pEnvironment, final String pPK) {
		// Single-article lookup and all writes throw UnsupportedOperationException; articles only
		// come down from the server as a whole list.
		throw new UnsupportedOperationException();
	}

	@Override
	public ArticleBeans create(final Environment pEnvironment, final ArticleBeans pBean) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ArticleBeans update(final Environment pEnvironment, final ArticleBeans pBean) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(final Environment pEnvironment, final ArticleBeans pBean) {
		throw new UnsupportedOperationException();
	}

	public List<ArticleBeans> find(final Environment pEnvironment) throws DaoException {
		return tryThis(new RestMethod<List<ArticleBeans>>() {
			@Override
			public List<ArticleBeans> execute() throws DaoException {
				// GET article/search takes no URI variables; the whole list, empty or not, is
				// passed to saveByServerPK, and the locally saved beans are returned rather than
				// the raw reply.
				ListResponse<ArticleBeans> pResponse = ArticleDaoImpl.this.exchange(pEnvironment, HttpMethod.GET, "article/search");
				List<ArticleBeans> vArticles = pResponse.getBeans();
				return new fr.raldario.thuit_core.dao.sql.ArticleDaoImpl(ArticleDaoImpl.this.mContext).saveByServerPK(pEnvironment, vArticles);
			}
		});
	}
	
}
