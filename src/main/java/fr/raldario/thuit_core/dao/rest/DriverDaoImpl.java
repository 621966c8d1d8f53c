package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.dao.utils.HourException;
import fr.raldario.thuit_core.beans.DriverBeans;
import fr.raldario.thuit_core.dao.DriverDao;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Implémentation Rest du DAO des utilisateurs
 */
public class DriverDaoImpl extends AbstractDao implements DriverDao {

	public DriverDaoImpl(final Context pContext) {
		super(pContext);
	}

	@Override
	protected ParameterizedTypeReference getClazz() {
		return new ParameterizedTypeReference<ListResponse<DriverBeans>>() {
		};
	}

	/**
	 * Connects the user and checks the server clock. HTTP 401 and 423 become LoginException, 410
	 * becomes UpdateException, DESTINATION_LOCKED becomes ResetException, and other 4xx errors
	 * become DaoException. Clock and login errors reach the caller as they are; any other exception
	 * ends up wrapped in a DaoException.
	 */
	@Override
	public DriverBeans connect(Environment pEnvironment) throws DaoException {
		try {
			HttpEntity vEntity = getEntity(pEnvironment);
			String url = getUrl(pEnvironment, "user/connect");
			ResponseEntity<ListResponse> vResponseEntity = getTemplate(pEnvironment).exchange(url,HttpMethod.GET, vEntity, getClazz());
			HttpHeaders vHeadersEntity = vResponseEntity.getHeaders();
			// getDate() reads the Date header in milliseconds. Spring returns -1 when the header
			// is absent, which fails the check below.
			long vHourServer = vHeadersEntity.getDate();
			long vLocalTime = new Date().getTime();
			// L'heure du serveur et l'heure locale ne doivent pas différer de plus de 15 minutes
			if (Math.abs(vHourServer - vLocalTime) > 900000L) {
				// A gap strictly beyond 900000 ms either way is rejected. Server 12:20 against
				// phone 12:00 gives 1200000 ms and fails, and so does phone 12:20 against server
				// 12:00.
				throw new HourException("Mettez votre smarphone à l'heure pour vous connecter!!!");
			}
			ListResponse<DriverBeans> vResponse = vResponseEntity.getBody();
			if (vResponse.isEmpty()) {
				throw new LoginException("Aucun utilisateur retourné!");
			}
			return vResponse.getBeans().get(0);
		} catch (HttpClientErrorException vException) {
			// HttpStatus is an enum, so == compares statuses correctly.
			if (vException.getStatusCode() == HttpStatus.UNAUTHORIZED || vException.getStatusCode() == HttpStatus.LOCKED) {
				throw new LoginException(vException);
			} else if (vException.getStatusCode() == HttpStatus.GONE) {
				throw new UpdateException(vException);
			} else if (vException.getStatusCode() == HttpStatus.DESTINATION_LOCKED) {
				throw new ResetException(vException);
			} else {
				throw new DaoException(vException);
			}
		} catch (HourException | LoginException vException) {
			throw vException;
		} catch (Exception vException) {
			throw new DaoException(vException);
		}
	}

	@Override
	public DriverBeans find(final Environment pEnvironment, final String pPK) {

		return tryThis(new RestMethod<DriverBeans>() {
			@Override
			public DriverBeans execute() throws DaoException {
				Map<String, Object> vParam = new HashMap<>();
				vParam.put("stringPK", pPK);
				ListResponse<DriverBeans> vResponse = DriverDaoImpl.this.exchange(pEnvironment, HttpMethod.GET, "driver/search/{stringPK}", vParam);
				// An empty result yields null instead of an exception.
				if (vResponse.getBeans().isEmpty()) {
					return null;
				} else {
					return new fr.raldario.thuit_core.dao.sql.DriverDaoImpl(DriverDaoImpl.this.mContext).saveByServerPK(pEnvironment, vResponse.getBeans().get(0));
				}
			}
		});
	}

	@Override
	public DriverBeans create(final Environment pEnvironment, final DriverBeans pBean) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DriverBeans update(final Environment pEnvironment, final DriverBeans pBean) {
		return  tryThis(new RestMethod<DriverBeans>() {
			@Override
			public DriverBeans execute() throws DaoException {
				Map<String, Object> vParam = new HashMap<>();
				vParam.put("stringPK", pBean.getServerPK());
				ListResponse<DriverBeans> vList = DriverDaoImpl.this.exchange(pEnvironment, HttpMethod.PUT, "driver/update/{stringPK}", vParam, pBean);
				DriverBeans vDriver = vList.getBeans().get(0);
				// The server response replaces the local row as is. Unlike appointments,
				// device-only fields are not merged.
				return new fr.raldario.thuit_core.dao.sql.DriverDaoImpl(DriverDaoImpl.this.mContext).saveByServerPK(pEnvironment, vDriver);
			}
		});
	}

	@Override
	public int delete(final Environment pEnvironment, final DriverBeans pBean) {
		throw new UnsupportedOperationException();
	}

}
