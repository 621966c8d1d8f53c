/*
 * Fetches the discounts tied to one external key from the REST server and stores them in the local
 * SQL discount store. This is the only supported operation; the generic find, create, update and
 * delete throw UnsupportedOperationException. The SQL DAO that receives the beans is built from
 * mContext held by the base class.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.DiscountBeans;
import fr.raldario.thuit_core.dao.DiscountDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

/**
 * Implémentation Rest de la classe {@link DiscountDao}
 *
 */
public class DiscountDaoImpl extends AbstractDao implements DiscountDao {

	/**
	 * The context passes to the base class, whose mContext later builds the SQL discount DAO.
	 */
	public DiscountDaoImpl(final Context pContext) {
		super(pContext);
	}

	@Override
	public DiscountBeans find(final Environment pEnvironment, final String pPK) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DiscountBeans create(final Environment pEnvironment, final DiscountBeans pBean) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DiscountBeans update(final Environment pEnvironment, final DiscountBeans pBean) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(final Environment pEnvironment, final DiscountBeans pBean) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DiscountBeans> findByVpPk(final Environment pEnvironment, final String pVpPk) throws DaoException {
		return tryThis(new RestMethod<List<DiscountBeans>>() {
			@Override
			public List<DiscountBeans> execute() throws DaoException {
				Map<String, Object> vParam = new HashMap<>();
				// The method receives pVpPk but sends it under externalPk, the name of the URL
				// placeholder; the key must match it for the search path to be filled.
				vParam.put("externalPk", pVpPk);
				ListResponse<DiscountBeans> vResponse = DiscountDaoImpl.this.exchange(pEnvironment, HttpMethod.GET, "discount/search/{externalPk}", vParam);
				// All returned discounts, possibly none, are saved by server key, and the locally
				// stored list is returned instead of the raw reply.
				return new fr.raldario.thuit_core.dao.sql.DiscountDaoImpl(DiscountDaoImpl.this.mContext).saveByServerPK(pEnvironment, vResponse.getBeans());
			}
		});
	}

	@Override
	protected ParameterizedTypeReference getClazz() {
		// The anonymous subclass keeps ListResponse<DiscountBeans> available at runtime as the
		// reply type.
		return new ParameterizedTypeReference<ListResponse<DiscountBeans>>() {};
	}
}
