/*
 * Looks up a sampler's auto-login record on the REST server and returns it without touching local
 * storage. The four generic DAO operations are stubs that return null or 0 without any call, so
 * findBySamplerPk is the only method that reaches the network.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.AutoLoginBeans;
import fr.raldario.thuit_core.dao.AutoLoginDao;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

/**
 * Implémentation Rest de la classe {@link AutoLoginDao}
 */
public class AutoLoginDaoImpl extends AbstractDao implements AutoLoginDao {

	public AutoLoginDaoImpl(final Context pContext) {
		super(pContext);
	}

	public AutoLoginBeans findBySamplerPk(final Environment pEnvironment, final String pPK) {
		return tryThis(new RestMethod<AutoLoginBeans>() {
			@Override
			public AutoLoginBeans execute() throws DaoException {
				Map<String, Object> vParam = new HashMap<>();
				// The key samplerPk matches the {samplerPk} placeholder of the search URL, case
				// included.
				vParam.put("samplerPk", pPK);
				ListResponse<AutoLoginBeans> vResponse = AutoLoginDaoImpl.this.exchange(pEnvironment, HttpMethod.GET, "autoLogin/search/{samplerPk}", vParam);
				// Returns null when no bean is found. The first one is returned directly and, unlike the
				// other lookups here, is not stored locally.
				if (vResponse.getBeans().isEmpty()) {
					return null;
				}
				return vResponse.getBeans().get(0);
			}
		});
	}

	@Override
	protected ParameterizedTypeReference getClazz() {
		// The return type is raw, but the anonymous subclass still records
		// ListResponse<AutoLoginBeans> as the reply type.
		return new ParameterizedTypeReference<ListResponse<AutoLoginBeans>>() {};
	}

	@Override
	public AutoLoginBeans create(Environment pEnvironment, AutoLoginBeans pBean) {
		// Returns null without contacting the server or the local store.
		return null;
	}

	@Override
	public int delete(Environment pEnvironment, AutoLoginBeans pBean) {
		// Always 0, with no server call and nothing deleted.
		return 0;
	}

	@Override
	public AutoLoginBeans find(Environment pEnvironment, String pPK) {
		// Returns null for any key; lookups by sampler go through findBySamplerPk instead.
		return null;
	}

	@Override
	public AutoLoginBeans update(Environment pEnvironment, AutoLoginBeans pBean) {
		return null;
	}
}
