/*
 * Downloads the full container list from the REST server and stores it in the local SQL container
 * store, returning the locally saved beans. Lookup by key and all writes throw
 * UnsupportedOperationException, so find(Environment) is the only working path. The SQL DAO is
 * built from the base class's mContext.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.ContenerBeans;
import fr.raldario.thuit_core.dao.ContenerDao;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

/**
 * Implémentation Rest de la classe {@link ContenerDao}
 *
 */
public class ContenerDaoImpl extends AbstractDao implements ContenerDao {

	/**
	 * Constructeur avec données spécifique de la classe
	 * 
	 * @param pContext
	 */
	public ContenerDaoImpl(final Context pContext) {
		super(pContext);
	}

	@Override
	public ContenerBeans find(final Environment pEnvironment, final String pPK) {
		// Containers cannot be read one at a time; callers must use the list form.
		throw new UnsupportedOperationException();
	}

	@Override
	public List<ContenerBeans> find(final Environment pEnvironment) throws DaoException {
		return tryThis(new RestMethod<List<ContenerBeans>>() {
			@Override
			public List<ContenerBeans> execute() throws DaoException {
				// GET contener/search has no URI variables; the reply's beans go to saveByServerPK
				// even when the list is empty.
				ListResponse<ContenerBeans> pResponse = ContenerDaoImpl.this.exchange(pEnvironment, HttpMethod.GET, "contener/search");
				List<ContenerBeans> vContener = pResponse.getBeans();
				// The result is the list saved by the SQL DAO, not the raw server reply.
				return new fr.raldario.thuit_core.dao.sql.ContenerDaoImpl(ContenerDaoImpl.this.mContext).saveByServerPK(pEnvironment, vContener);
			}
		});
	}

	@Override
	public ContenerBeans create(final Environment pEnvironment, final ContenerBeans pBean) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ContenerBeans update(final Environment pEnvironment, final ContenerBeans pBean) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(final Environment pEnvironment, final ContenerBeans pBean) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected ParameterizedTypeReference getClazz() {
		// The anonymous subclass records ListResponse<ContenerBeans> at runtime despite the raw
		// return type.
		return new ParameterizedTypeReference<ListResponse<ContenerBeans>>() {};
	}
}
