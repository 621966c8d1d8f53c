package fr.raldario.core.dao.sql;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.utils.DatabaseHelper;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 
 * Classe de base pour les DAO.<br>
 * Fournir les méthodes simple d'accés à la base de données.<br>
 * De plus cette classe générique permet aux classes fille de ne pas re-définir certaines méthodes.<br>
 * ex : &lt;save&gt;, &lt;create&gt;, &lt;delete&gt;, etc
 * 
 * @param <BEAN> type du modèle de persistance associée au DAO héritant de cette classe
 */
public abstract class AbstractDao<BEAN extends AbstractBeans> {
	/**
	 * Log tag used for the debug trace of each bean saved by server key.
	 */
	public final static String TAG = "fr.raldario";

	/**
	 * Passed to DatabaseHelper.getInstance on every DAO lookup, and to the other DAOs that
	 * subclasses create.
	 */
	protected final Context mContext;

	public AbstractDao(Context context) {
		super();
		mContext = context;
	}

	/**
	 * Récupère le modèle de persistance en fonction de son ID en base de données
	 * 
	 * @param env l'environnement à utiliser
	 * @param id l'identifiant du bean en base de données
	 * @param clazz la classe du modèle de persistance
	 * @return le modèle de persistance associée à l'id ou null
	 */
	protected final BEAN find(final Environment env, final String id, final Class<BEAN> clazz) throws DaoException {
		// The id arrives as text but the table key is an Integer. A non-numeric id throws
		// NumberFormatException from parseInt, and that exception is not wrapped in DaoException.
		// A missing row gives null.
		final Dao<BEAN, Integer> dao = getDao(env, clazz);
		try {
			return dao.queryForId(Integer.parseInt(id));
		} catch (SQLException sqlex) {
			throw new DaoException(sqlex);
		}

	}

	/**
	 * Récupère le DAO pour intéragir avec la base de données
	 * 
	 * @param env l'environnement a utiliser
	 * @param clazz la classe du modèle de persistance
	 * @return le DAO associé à cette classe
	 * @throws DaoException dans le cas ou le DAO ne peut être obtenu
	 */
	protected final <T> Dao getDao(final Environment env, final Class<T> clazz) throws DaoException {
		try {
			// The helper is fetched on each call with env, so the same DAO class can target a
			// different database for each environment.
			return DatabaseHelper.getInstance(mContext, env).getDao(clazz);
		} catch (SQLException sqlex) {
			throw new DaoException(sqlex);
		}
	}

	/**
	 * Permet de rafrachir le bean mis en paramètre à partir de la base de données.<br>
	 * 
	 * Tous les beans héritent de cette fonction.<br>
	 * 
	 * Le bean passé en paramètre, doit avoir son identifiant renseigné.
	 * 
	 * @param env l'environnement à utiliser
	 * @param data bean dont nous voulons la dernière version
	 * @return nombre de lignes rafraichies, 0 en cas d'erreur
	 */
	@SuppressWarnings("unchecked")
	public final int refresh(final Environment env, final BEAN data) {
		try {
			// The runtime class of data picks the DAO, so a subclass bean refreshes against its
			// own table. Any failure, including a DAO that cannot be obtained, returns 0, the same
			// value as a row that no longer exists.
			return getDao(env, (Class<BEAN>) data.getClass()).refresh(data);
		} catch (SQLException | DaoException e) {
			return 0;
		}
	}

	/**
	 * Créé un nouveau bean en base de données et le retourne avec ses modifications (primary key, etc)
	 * 
	 * @param env L'environnement à utiliser
	 * @param bean Le modèle de persistance à ajouter
	 * @return Le bean créé
	 * @throws DaoException dans le cas ou une exception sql est lancée
	 */
	@SuppressWarnings("unchecked")
	public BEAN create(final Environment env, final BEAN bean) {
		// DaoException is unchecked, since it is thrown here without a throws clause. The same
		// instance is returned, with whatever create wrote back into it, such as the generated id.
		try {
			getDao(env, (Class<BEAN>) bean.getClass()).create(bean);

		} catch (SQLException e) {
			throw new DaoException(e);
		}

		return bean;
	}

	/**
	 * Créé une liste de bean en base de données
	 * 
	 * @param env L'environnement de la base de données à utiliser
	 * @param beanList Les modèles de données à créer
	 * @return la liste des beans créés
	 * @throws DaoException dans le cas ou une exception sql est lancée
	 */
	public List<BEAN> create(final Environment env, final Collection<BEAN> beanList) throws DaoException {
		try {
			// All rows are created in one transaction, so an exception on any bean rolls back the
			// whole list. An empty collection returns an empty list without opening a DAO.
			return TransactionManager.callInTransaction(
					DatabaseHelper.getInstance(mContext, env).getConnectionSource(), new Callable<List<BEAN>>() {
						@Override
						@SuppressWarnings("unchecked")
						public List<BEAN> call() throws Exception {
							List<BEAN> result = new ArrayList<BEAN>(beanList.size());
							if (!beanList.isEmpty()) {
								// The DAO is chosen from the first element's class, so every bean
								// in the collection must be mapped by that same DAO.
								final Dao<BEAN, Integer> dao = getDao(env, (Class<BEAN>) beanList.iterator().next().getClass());

								for (final BEAN bean : beanList) {
									dao.create(bean);
									result.add(bean);
								}
							}

							return result;
						}
					});
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Mise à jour d'un bean en base de données.<br>
	 * Le bean est retourne une fois qu'il a été mis à jour
	 * 
	 * @param env L'environnement à utiliser
	 * @param bean Le bean à mettre à jour
	 * @return Le bean mis à jour
	 * @throws DaoException dans le cas ou une exception sql est lancée
	 */
	@SuppressWarnings("unchecked")
	public BEAN update(final Environment env, final BEAN bean) {
		try {
			getDao(env, (Class<BEAN>) bean.getClass()).update(bean);
		} catch (SQLException e) {
			throw new DaoException(e);
		}

		return bean;
	}

	/**
	 * Mise à jour d'une liste de bean en base de données
	 * 
	 * @param env l'environnement à utiliser
	 * @param beanList la liste de bean à mettre à jour
	 * @return la liste des beans mis à jour
	 * @throws DaoException dans le cas ou une exception sql est lancée
	 */
	public List<BEAN> update(final Environment env, final Collection<BEAN> beanList) throws DaoException {
		try {
			// Same all-or-nothing transaction as the bulk create. An empty collection gives an
			// empty list.
			return TransactionManager.callInTransaction(
					DatabaseHelper.getInstance(mContext, env).getConnectionSource(), new Callable<List<BEAN>>() {
						@Override
						@SuppressWarnings("unchecked")
						public List<BEAN> call() throws Exception {
							List<BEAN> result = new ArrayList<BEAN>(beanList.size());
							if (!beanList.isEmpty()) {
								final Dao<BEAN, Integer> dao = getDao(env, (Class<BEAN>) beanList.iterator().next().getClass());

								for (final BEAN bean : beanList) {
									dao.update(bean);
									result.add(bean);
								}
							}

							return result;
						}
					});
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Mise à jour d'un bean en base de données si il existe sinon le créé et le retourne dans les 2 cas
	 * 
	 * @param env L'environnement à utiliser
	 * @param bean Le bean à mettre à jour
	 * @return Le bean mis à jour
	 * @throws DaoException dans le cas ou une exception sql est lancée
	 */
	@SuppressWarnings("unchecked")
	public BEAN save(final Environment env, final BEAN bean) throws DaoException {
		try {
			getDao(env, (Class<BEAN>) bean.getClass()).createOrUpdate(bean);
		} catch (SQLException e) {
			throw new DaoException(e);
		}
		return bean;
	}

	/**
	 * Mise à jour d'une liste bean en base de données si il existe sinon le créé et le retourne dans les 2 cas
	 * 
	 * @param env L'environnement à utiliser
	 * @param beanList Les beans à mettre à jour
	 * @return La liste des beans mis à jour
	 * @throws DaoException dans le cas ou une exception sql est lancée
	 */
	public List<BEAN> save(final Environment env, final Collection<BEAN> beanList) throws DaoException {
		try {
			// createOrUpdate decides for each bean from its local id, not its server key. Use
			// saveByServerPK to match on the server key.
			return TransactionManager.callInTransaction(
					DatabaseHelper.getInstance(mContext, env).getConnectionSource(), new Callable<List<BEAN>>() {
						@Override
						@SuppressWarnings("unchecked")
						public List<BEAN> call() throws Exception {
							List<BEAN> result = new ArrayList<BEAN>(beanList.size());
							if (!beanList.isEmpty()) {
								final Dao<BEAN, Integer> dao = getDao(env, (Class<BEAN>) beanList.iterator().next().getClass());

								for (final BEAN bean : beanList) {
									dao.createOrUpdate(bean);
									result.add(bean);
								}
							}

							return result;
						}
					});
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Suppression d'un bean en base de données
	 * 
	 * @param env L'environnement à utiliser
	 * @param bean Le bean à supprimer
	 * @return Le nombre de bean supprimé en base de données
	 * @throws DaoException dans le cas ou une exception sql est lancée
	 */
	@SuppressWarnings("unchecked")
	public int delete(final Environment env, final BEAN bean) {
		try {
			// Returns the number of rows removed, which is 0 when no row matched the bean.
			return getDao(env, (Class<BEAN>) bean.getClass()).delete(bean);
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Recherche un bean en base de données à partir de son identifiant serveur
	 * 
	 * @param env L'environnement à utiliser
	 * @param serverPK L'identifiant serveur du bean à rechercher
	 * @return Le bean si il existe, null sinon
	 * @throws DaoException dans le cas ou une exception sql est lancée
	 * @throws UnsupportedOperationException dans le cas ou cette méthode n'a pas été override
	 */
	public BEAN findByServerPK(final Environment env, final String serverPK) throws DaoException {
		// Subclasses that support server-key lookup override this, as CatalogDaoImpl and
		// BiologyAnalysisDaoImpl do, by delegating to the three-argument version with their bean
		// class.
		throw new UnsupportedOperationException("Il faut override cette méthode dans la classe fille");
	}

	/**
	 * Recherche un bean en base de données à partir de son identifiant serveur
	 * 
	 * @param env L'environnement à utiliser
	 * @param serverPK L'identifiant serveur du bean à rechercher
	 * @param clazz la classe du modèle de persistance
	 * @return Le bean si il existe, null sinon
	 * @throws DaoException dans le cas ou une exception sql est lancée
	 */
	public final BEAN findByServerPK(final Environment env, final String serverPK, final Class<BEAN> clazz)
			throws DaoException {
		try {
			// Matches on the column named serverPK. If several rows share the key, only the first
			// one returned is used.
			final Where<BEAN, Integer> where = getDao(env, clazz).queryBuilder().where();
			where.eq("serverPK", serverPK);

			return where.queryForFirst();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Enregistre une liste de beans à partir de leur server pk, dans une transaction.<br>
	 * Si dans la base, il existe une ligne avec le même server pk alors une update à lieu sinon c'est une insertion.
	 * 
	 * @param env L'environnement à utiliser
	 * @param beanList Les beans à enregistrer
	 * @return La liste des beans enregistrés
	 * @throws DaoException dans le cas ou une exception sql est lancée
	 */
	public List<BEAN> saveByServerPK(final Environment env, final Collection<BEAN> beanList) throws DaoException {
		try {
			// Each bean goes through the overridable single-bean saveByServerPK, so subclass
			// overrides that save dependent rows run inside the same transaction. One failure
			// rolls back every bean in the list.
			return TransactionManager.callInTransaction(
					DatabaseHelper.getInstance(mContext, env).getConnectionSource(), new Callable<List<BEAN>>() {
						@Override
						public List<BEAN> call() throws Exception {
							List<BEAN> result = new ArrayList<BEAN>(beanList.size());
							for (final BEAN bean : beanList) {
								BEAN daoBean = saveByServerPK(env, bean);
								Log.d(TAG, daoBean.toString());
								result.add(daoBean);
							}

							return result;
						}
					});
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Enregistre le bean à partir de son server pk, après l'avoir marqué comme synchronisé.<br>
	 * Si une ligne possède déjà ce server pk, elle est mise à jour avec son identifiant local, sinon le bean est créé.
	 *
	 * @param env L'environnement à utiliser
	 * @param bean Le bean à enregistrer
	 * @return Le bean enregistré
	 * @throws DaoException dans le cas ou une exception sql est lancée
	 */
	@SuppressWarnings("unchecked")
	public BEAN saveByServerPK(final Environment env, final BEAN bean) throws DaoException {
		// The sync flag is set before any query, so it stays set on the bean even when the save
		// throws.
		bean.setSync(true);
		try {
			final Dao<BEAN, Integer> dao = getDao(env, (Class<BEAN>) bean.getClass());
			final Where<BEAN, Integer> where = dao.queryBuilder().where();
			where.eq("serverPK", bean.getServerPK());

			final BEAN entry = where.queryForFirst();
			if (entry == null) {
				dao.create(bean);
			} else {
				// Copying the local id onto the incoming bean makes update overwrite the existing
				// row instead of adding a second row with the same server key.
				bean.setId(entry.getId());
				dao.update(bean);
			}
		} catch (SQLException e) {
			Log.e("dao", "Erreur lors du save bdd", e);
			throw new DaoException(e);
		}

		return bean;
	}

	/**
	 * Permet de créée une contrainte permettant d'associer un ensemble de AND.</br>
	 * ATTENTION ! la contruction de la clause <where> est réinitialisé.</br>
	 *
	 * @param qb le constructeur de requête
	 * @param where les contraintes à associer
	 * @return la contrainte résultante
	 */
	@SuppressWarnings("unchecked")
	public Where<BEAN, Integer> and(QueryBuilder<BEAN, Integer> qb, List<Where<BEAN, Integer>> where) {

		Where<BEAN, Integer> result;
		// where must hold at least one condition, since an empty list throws
		// IndexOutOfBoundsException from get(0). A single condition is returned as is.
		if (where.size() == 1) {
			result = where.get(0);
		} else if (where.size() == 2) {
			result = qb.where().and(where.get(0), where.get(1));
		} else {
			// From three conditions on, the first two are passed directly and the rest as the
			// varargs array. For example, five conditions give an array of three.
			result = qb.where().and(where.get(0), where.get(1),
					where.subList(2, where.size()).toArray(new Where[where.size() - 2]));
		}
		// reset() runs after the combination is built, so any where clause or ordering set earlier
		// on qb is lost.
		qb.reset();

		return result;
	}

	/**
	 * Permet de créée une contrainte permettant d'associer un ensemble de OR.</br>
	 * ATTENTION ! la contruction de la clause <where> est réinitialisé.</br>
	 *
	 * @param qb le constructeur de requête
	 * @param where les contraintes à associer
	 * @return la contrainte résultante
	 */
	@SuppressWarnings("unchecked")
	public Where<BEAN, Integer> or(QueryBuilder<BEAN, Integer> qb, List<Where<BEAN, Integer>> where) {
		Where<BEAN, Integer> result;
		if (where.size() == 1) {
			result = where.get(0);
		} else if (where.size() == 2) {
			result = qb.where().or(where.get(0), where.get(1));
		} else {
			// Same split as in and: the first two conditions are passed directly, the others as an
			// array of size minus two.
			result = qb.where().or(where.get(0), where.get(1),
					where.subList(2, where.size()).toArray(new Where[where.size() - 2]));
		}
		// As in and, this clears any where clause or ordering set earlier on qb.
		qb.reset();

		return result;
	}
}
