/*
 * Queries and saves facts. A fact is tied to an entity by a server or local key, may have a parent
 * fact and may carry an enclosure. Every list query sorts by dateFait, newest first. The save
 * overrides write the enclosure through EnclosureDaoImpl before the fact itself.
 */
package fr.raldario.core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.beans.EntityBeans;
import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.dao.FactDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

/**
 * Implémentation du dao des fiches modifiables
 * 
 */
public class FactDaoImpl extends AbstractDao<FactBeans> implements FactDao {

	public FactDaoImpl(Context context) {
		super(context);
	}

	/**
	 * With null or no tags, all of the entity's facts come back; otherwise only those whose
	 * documentTypePk is one of the tags. Only the server key column entityPk is matched.
	 */
	public List<FactBeans> findByEntity(Environment env, String entityServerPK, Object... tags) throws DaoException {
		try {
			final QueryBuilder<FactBeans, Integer> qb = getDao(env, FactBeans.class).queryBuilder();
			final Where<FactBeans, Integer> where = qb.where();
			where.eq("entityPk", entityServerPK);

			//on filtre selon les tags
			if (tags != null && tags.length > 0) {
				where.and();
				where.in("documentTypePk", tags);
			}

			//ordre anté-chronologique
			qb.orderBy("dateFait", false);

			return qb.query();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * A parent without a server key is matched through fatherInternalId with its local key;
	 * otherwise fatherId is matched with its server key.
	 */
	public List<FactBeans> findByFather(Environment env, FactBeans father) throws DaoException {
		try {
			final QueryBuilder<FactBeans, Integer> qb = getDao(env, FactBeans.class).queryBuilder();
			final Where<FactBeans, Integer> where = qb.where();

			//fiche parente sans identifiant serveur : recherche sur l'identifiant local
			if (father.getServerPK() == null) {
				where.eq("fatherInternalId", father.getPK());
			}// sinon recherche sur l'identifiant serveur
			else {
				where.eq("fatherId", father.getServerPK());
			}

			//ordre anté-chronologique
			qb.orderBy("dateFait", false);

			return qb.query();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Returns the newest fact of the given document type for the entity, or null. Without a server
	 * key, the filter is entityInternalPk not null and equal to the local key, AND documentTypePk
	 * equal to the tag. With one, a match on either the local key or entityPk (not null and equal
	 * to the server key) is accepted, still ANDed with the tag.
	 */
	public FactBeans findLastDocument(Environment env, String tag, final EntityBeans entity) throws DaoException {

		try {
			final QueryBuilder<FactBeans, Integer> qb = getDao(env, FactBeans.class).queryBuilder();
			final Where<FactBeans, Integer> where = qb.where();

			//on filtre sur le tag
			//on filtre sur l'entité

			//entité sans identifiant serveur : recherche sur l'identifiant local seulement
			if (entity.getServerPK() == null) {
				where.and(where.and(where.isNotNull("entityInternalPk"), where.eq("entityInternalPk", entity.getPK())), where.eq("documentTypePk", tag));
			} else {
				where.and(where.or(where.and(where.isNotNull("entityInternalPk"), where.eq("entityInternalPk", entity.getPK())), where.and(where.isNotNull("entityPk"), where.eq("entityPk", entity.getServerPK()))), where
						.eq("documentTypePk", tag));
			}

			//ordre anté-chronologique
			qb.orderBy("dateFait", false);

			return qb.queryForFirst();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	@Override
	public FactBeans find(Environment environment, String id) {
		return super.find(environment, id, FactBeans.class);
	}

	/**
	 * The enclosure is written with createOrUpdate before the fact, so a new enclosure row exists
	 * when the fact that holds it is saved.
	 */
	@Override
	public FactBeans save(Environment environment, FactBeans data) throws DaoException {
		if (data.getEnclosure() != null) {
			new EnclosureDaoImpl(mContext).save(environment, data.getEnclosure());
		}
		return super.save(environment, data);
	}

	/**
	 * Returns non-deleted facts joined to non-deleted enclosures, so facts with no enclosure are
	 * left out. ORMLite links the two builders through their foreign-field relation.
	 */
	public List<FactBeans> findAttachments(Environment environment) throws DaoException {
		try {
			final Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			//requete
			final QueryBuilder<FactBeans, Integer> qb = getDao(environment, FactBeans.class).queryBuilder();
			final Where<FactBeans, Integer> where = qb.where();
			where.isNull("dateO");

			final QueryBuilder<EnclosureBeans, Integer> qb2 = getDao(environment, EnclosureBeans.class).queryBuilder();
			qb2.where().isNull("dateO");

			qb.join(qb2);

			return qb.query();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * The enclosure goes through EnclosureDaoImpl's server-key save, which keeps or clears its
	 * local link and upload state by comparing modification dates. After that, the fact is marked
	 * synced and created or updated by its server key.
	 */
	@Override
	public FactBeans saveByServerPK(Environment environment, FactBeans data) throws DaoException {
		if (data.getEnclosure() != null) {
			new EnclosureDaoImpl(mContext).saveByServerPK(environment, data.getEnclosure());
		}
		return super.saveByServerPK(environment, data);
	}

}
