package fr.raldario.core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.EnterpriseDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Implémentation du dao des établissements. The lists by entity type hold only the open
 * establishments (no dateO), sorted by name.
 */
public class EnterpriseDaoImpl extends AbstractDao<EnterpriseBeans> implements EnterpriseDao {

	public EnterpriseDaoImpl(Context context) {
		super(context);
	}

	@Override
	public EnterpriseBeans find(Environment env, String id) {
		return super.find(env, id, EnterpriseBeans.class);
	}

	@Override
	public EnterpriseBeans findByServerPK(Environment env, String serverPK) throws DaoException {
		return super.findByServerPK(env, serverPK, EnterpriseBeans.class);
	}

	@Override
	public List<EnterpriseBeans> findByEntityType(Environment env, long entityTypeId) {
		return findByEntityType(env, entityTypeId, (Long) null);
	}

	/**
	 * Etablissements d'un type d'entité et, si elle est donnée, d'une nature.
	 */
	public List<EnterpriseBeans> findByEntityType(Environment env, long entityTypeId, Long natureId) throws DaoException {
		return findByEntityType(env, entityTypeId, natureId, null, null);
	}

	/**
	 * Etablissements d'un type d'entité restreints aux clés de l'utilisateur (see the five-argument
	 * version).
	 */
	public List<EnterpriseBeans> findByEntityType(Environment env, long entityTypeId, String userPK, Long formId)
			throws DaoException {
		return findByEntityType(env, entityTypeId, null, userPK, formId);
	}

	/**
	 * Etablissements d'un type d'entité et, si elle est donnée, d'une nature. With a form field,
	 * only the establishments that the user holds a key of this form field on are kept: none when
	 * he holds no such key.
	 *
	 * @param userPK identifiant serveur de l'utilisateur, used only with a form field
	 * @param formId champ de formulaire des clés de l'utilisateur, or null for no restriction
	 */
	public List<EnterpriseBeans> findByEntityType(Environment env, long entityTypeId, Long natureId, String userPK,
			Long formId) throws DaoException {
		try {
			final QueryBuilder<EnterpriseBeans, Integer> qb = getDao(env, EnterpriseBeans.class).queryBuilder();
			final Where<EnterpriseBeans, Integer> where = qb.where();
			where.eq(EnterpriseBeans.COLUMN_ENTITY_TYPE, entityTypeId);
			if (natureId != null) {
				where.and();
				where.eq(EnterpriseBeans.COLUMN_NATURE_ID, natureId);
			}
			where.and();
			where.isNull(EnterpriseBeans.COLUMN_DATEO);

			if (formId != null) {
				final List<String> dataIds = new LinkedList<String>();
				for (UserKeyBeans userKey : new UserKeyDaoImpl(mContext).findByFormField(env, userPK, formId)) {
					if (userKey.getDataId() != null) {
						dataIds.add(String.valueOf(userKey.getDataId()));
					}
				}
				if (dataIds.isEmpty()) {
					return Collections.emptyList();
				}
				where.and();
				where.in(EnterpriseBeans.COLUMN_SERVERPK, dataIds);
			}

			qb.orderBy(EnterpriseBeans.COLUMN_NAME, true);
			return qb.query();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}
}
