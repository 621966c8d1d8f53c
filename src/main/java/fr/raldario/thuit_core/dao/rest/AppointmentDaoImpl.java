/*
 * Sends appointment reads and writes to the REST server and mirrors each reply into the local SQL
 * appointment store. Every server call runs as a RestMethod inside tryThis, mostly through the
 * inherited exchange helper with a map of URI variables. The reply's beans then go to a new
 * fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl built from mContext. Writes merge the server's
 * bean with the phone's own fields before storing, and the filtered sampler lookup refreshes from
 * the server before reading locally.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;
import fr.raldario.thuit_core.dao.AppointmentDao;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * Implémentation Rest de la classe {@link AppointmentDao}
 *
 */
public class AppointmentDaoImpl extends AbstractDao implements AppointmentDao {

	/**
	 * Constructeur avec données spécifique de la classe
	 * 
	 * @param pContext
	 */
	public AppointmentDaoImpl(final Context pContext) {
		super(pContext);
	}

	@Override
	protected ParameterizedTypeReference<ListResponse<AppointmentBeans>> getClazz() {
		// The anonymous subclass keeps the full ListResponse<AppointmentBeans> type at runtime
		// despite erasure.
		return new ParameterizedTypeReference<ListResponse<AppointmentBeans>>() {
		};
	}

	@Override
	public AppointmentBeans find(final Environment pEnvironment, final String pPK) {
		return tryThis(new RestMethod<AppointmentBeans>() {
			@Override
			public AppointmentBeans execute() throws DaoException {
				Map<String, Object> vParam = new HashMap<>();
				// This key is stringPk to match its placeholder, while update and delete use
				// stringPK for theirs.
				vParam.put("stringPk", pPK);
				ListResponse<AppointmentBeans> pResponse = AppointmentDaoImpl.this.exchange(pEnvironment, HttpMethod.GET, "appointment/search/{stringPk}", vParam);
				// Only the first bean is used; it is stored by its server key and the locally
				// saved bean is returned. The reply needs at least one bean, as get(0) is read
				// directly.
				return new fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl(AppointmentDaoImpl.this.mContext).saveByServerPK(pEnvironment, pResponse.getBeans().get(0));
			}
		});
	}
	
	public AppointmentBeans save(final Environment pEnvironment, final AppointmentBeans pBean) throws DaoException {
		// An already synchronized bean comes back unchanged, with no network call and no local
		// write.
		if (pBean.isSync()) {
			return pBean;
		} else {
			return tryThis(new RestMethod<AppointmentBeans>() {

				@Override
				public AppointmentBeans execute() throws DaoException {
					ListResponse<AppointmentBeans> pResponse;
					Map<String, Object> vParam = new HashMap<String, Object>();
					try {
						// A null server key selects POST to appointment/add; otherwise PUT
						// replaces the record at that key.
						if (pBean.getServerPK() == null) {
							pResponse = AppointmentDaoImpl.this.exchange(pEnvironment, HttpMethod.POST, "appointment/add", vParam, pBean);
						} else {
							vParam.put("stringPK", pBean.getServerPK());
							pResponse = AppointmentDaoImpl.this.exchange(pEnvironment, HttpMethod.PUT, "appointment/update/{stringPK}", vParam, pBean);
						}
						AppointmentBeans vAppointment = AppointmentDaoImpl.this.merge(pResponse.getBeans().get(0), pBean);
						// The flag is set on the merged copy, not on pBean, so if a call throws,
						// pBean stays unsynchronized and a later save sends it again.
						vAppointment.setSync(true);
						return new fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl(AppointmentDaoImpl.this.mContext).update(pEnvironment, vAppointment);
					} catch (HttpStatusCodeException vException) {
						// 400 and 500 replies become a checked DaoException; any other HTTP status
						// is rethrown unchanged out of execute.
						if (vException.getStatusCode().equals(HttpStatus.BAD_REQUEST) || vException.getStatusCode().equals(HttpStatus.INTERNAL_SERVER_ERROR)) {
							throw new DaoException(vException);
						} else {
							throw vException;
						}
					}
				}
			});
		}
	}

	@Override
	public AppointmentBeans create(final Environment pEnvironment, final AppointmentBeans pBean) {
		return tryThis(new RestMethod<AppointmentBeans>() {
			
			@Override
			public AppointmentBeans execute() throws DaoException {
				Map<String, Object> vParam = new HashMap<>();
				// Unlike save, create always posts, ignores any server key and keeps whatever sync
				// flag the server sent.
				ListResponse<AppointmentBeans> pResponse = AppointmentDaoImpl.this.exchange(pEnvironment, HttpMethod.POST, "appointment/add", vParam, pBean);
				AppointmentBeans vAppointment = AppointmentDaoImpl.this.merge(pResponse.getBeans().get(0), pBean);
				return new fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl(AppointmentDaoImpl.this.mContext).update(pEnvironment, vAppointment);
			}
		});
	}

	@Override
	public AppointmentBeans update(final Environment pEnvironment, final AppointmentBeans pBean) {
		return tryThis(new RestMethod<AppointmentBeans>() {
			
			@Override
			public AppointmentBeans execute() throws DaoException {
				Map<String, Object> vParam = new HashMap<>();
				// The bean's server key fills the placeholder, so this path suits appointments the
				// server already holds.
				vParam.put("stringPK", pBean.getServerPK());
				ListResponse<AppointmentBeans> pResponse = AppointmentDaoImpl.this.exchange(pEnvironment, HttpMethod.PUT, "appointment/update/{stringPK}", vParam, pBean);
				AppointmentBeans vAppointment = AppointmentDaoImpl.this.merge(pResponse.getBeans().get(0), pBean);
				return new fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl(AppointmentDaoImpl.this.mContext).update(pEnvironment, vAppointment);
			}
		});
	}
	
	/**
	 * Takes the server bean as the base and copies onto it what the phone tracks itself: the error
	 * flag and message, the over flag, the status, and the prescription's link and uploaded flag.
	 * The server bean is changed in place and returned; both beans must carry a prescription, as
	 * each is dereferenced.
	 */
	public AppointmentBeans merge(final AppointmentBeans pServer, final AppointmentBeans pAndroid) {
		pServer.setError(pAndroid.isError());
		pServer.setErrorMessage(pAndroid.getErrorMessage());
		pServer.setOver(pAndroid.isOver());
		pServer.setStatus(pAndroid.getStatus());
		PrescriptionBeans vServerPrescription = pServer.getPrescription();
		PrescriptionBeans vAndroidPrescription = pAndroid.getPrescription();
		vServerPrescription.setLink(vAndroidPrescription.getLink());
		vServerPrescription.setUploaded(vAndroidPrescription.isUploaded());
		return pServer;
	}

	@Override
	public int delete(final Environment pEnvironment, final AppointmentBeans pBean) {
		tryThis(new RestMethod<Void>() {
			
			@Override
			public Void execute() throws DaoException {
				Map<String, Object> vParam = new HashMap<String, Object>();
				vParam.put("stringPK", pBean.getServerPK());
				// The DELETE goes straight to the RestTemplate with a Void response type, so no
				// body is read, and the map entry fills {stringPK}. The local row is not removed
				// here.
				AppointmentDaoImpl.this.getTemplate(pEnvironment).exchange(getUrl(pEnvironment, "appointment/delete/{stringPK}"), HttpMethod.DELETE, getEntity(pEnvironment), Void.class, vParam);
				return null;
			}
		});
		// 0 is returned whatever the server did.
		return 0;
	}

	@Override
	public List<AppointmentBeans> findRenewableByPatient(final Environment pEnvironment, final String pPatientPK) throws DaoException {
		return tryThis(new RestMethod<List<AppointmentBeans>>() {
			
			@Override
			public List<AppointmentBeans> execute() throws DaoException {
				Map<String, Object> vParam = new HashMap<String, Object>();
				vParam.put("patientPK", pPatientPK);
				ListResponse<AppointmentBeans> pResponse = AppointmentDaoImpl.this.exchange(pEnvironment, HttpMethod.GET, "appointment/search/renewable/patient/{patientPK}", vParam);
				List<AppointmentBeans> vBeans = pResponse.getBeans();
				// Each renewable appointment is forced to over and SYNCHRONIZED, overriding the
				// server's values; an empty list skips the loop and still reaches saveByServerPK.
				for (AppointmentBeans vBean : vBeans) {
					vBean.setOver(true);
					vBean.setStatus(AppointmentBeans.Status.SYNCHRONIZED);
				}
				return new fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl(AppointmentDaoImpl.this.mContext).saveByServerPK(pEnvironment, vBeans);
			}
		});
	}

	/**
	 * Récupère page par page les rendez-vous d'un échantillonneur depuis le serveur et les enregistre en base locale
	 * @param pEnvironment
	 * 		environnement courant
	 * @param pSamplerPK
	 * 		identifiant échantillonneur serveur
	 * @throws DaoException
	 */
	public void findBySampler(final Environment pEnvironment, final String pSamplerPK) throws DaoException {
		tryThis(new RestMethod<Void>() {
			@Override
			public Void execute() throws DaoException {
				Map<String, Object> vParam = new HashMap<>();
				vParam.put("samplerID", pSamplerPK);
				// The 50 and the position and quantity placeholders feed the inherited paging
				// exchange, which hands pages to publish; each page is saved locally as it arrives
				// and nothing is returned.
				AppointmentDaoImpl.this.exchange(pEnvironment, HttpMethod.GET, "appointment/search/sampler/{samplerID}?position={position}&quantity={quantity}", vParam, 50,
					new LimitHandler<AppointmentBeans>() {
						@Override
						public void publish(ListResponse<AppointmentBeans> pPage) throws DaoException {
							new fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl(AppointmentDaoImpl.this.mContext).saveByServerPK(pEnvironment, pPage.getBeans());
						}
					}
				);
				return null;
			}
		});
	}

	@Override
	public List<AppointmentBeans> findBySampler(final Environment pEnvironment, final String pSamplerPK, String pFilter, Date filterDate) throws DaoException {
		// The server refresh runs first so the local query sees the newest rows; a DaoException
		// from it skips the local read. The filter and date apply only to the local query.
		findBySampler(pEnvironment, pSamplerPK);
		return new fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl(mContext).findBySampler(pEnvironment, pSamplerPK, pFilter, filterDate);
	}
}
