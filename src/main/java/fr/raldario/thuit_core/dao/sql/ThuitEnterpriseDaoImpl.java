/*
 * Lists the enterprises of an entity type whose dateO is null, sorted by name, optionally limited
 * to one nature and to the data ids the user holds keys for. The form field tied to the entity
 * type selects which of the user's keys apply. Having no matching keys leaves the list
 * unrestricted unless formId2 is given, in which case it is empty. The shorter overload runs the
 * same query with no nature filter.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.EnterpriseDaoImpl;
import fr.raldario.core.dao.sql.UserKeyDaoImpl;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ThuitEnterpriseDaoImpl extends EnterpriseDaoImpl {

	public ThuitEnterpriseDaoImpl(Context context) {
		super(context);
	}

	@Override
	public List<EnterpriseBeans> findByEntityType(Environment environment, long entityTypeId, String userPK,
			Long formId2) throws DaoException {
		return findByEntityType(environment, entityTypeId, null, userPK, formId2);
	}

	@Override
	public List<EnterpriseBeans> findByEntityType(Environment environment, long entityTypeId, Long natureId, String userPK,
			Long formId2) throws DaoException {
		try {
			QueryBuilder<EnterpriseBeans, Integer> enterpriseQb = getDao(environment, EnterpriseBeans.class).queryBuilder();
			Where<EnterpriseBeans, Integer> enterpriseWhere = enterpriseQb.where();
			enterpriseWhere.eq("entityType", entityTypeId);
			if (natureId != null) {
				enterpriseWhere.and();
				enterpriseWhere.eq("natureId", natureId);
			}
			enterpriseWhere.and();
			enterpriseWhere.isNull("dateO");

			// The form field comes from the entity type, and the keys are filtered again on that
			// field, keeping only keys whose field equals formId.
			Long formId = UserKeyDaoImpl.recoverFormField(entityTypeId);
			UserKeyDaoImpl userKeyDao = new UserKeyDaoImpl(mContext);
			List<UserKeyBeans> userKeys = userKeyDao.findByFormField(environment, userPK, formId);
			List<UserKeyBeans> userKeysT = new LinkedList<UserKeyBeans>();
			for (UserKeyBeans userKey : userKeys) {
				if (userKey.getFormFieldId().equals(formId)) {
					userKeysT.add(userKey);
				}
			}
			// formId2 is only tested for null; its value plays no further part in the query.
			if (formId2 != null && userKeysT.size() == 0) {
				return Collections.emptyList();
			} else if (userKeysT.size() > 0) {
				// A lone key without a data id grants no enterprise, so the result is empty rather
				// than unfiltered.
				if (userKeysT.size() == 1 && userKeysT.get(0).getDataId() == null) {
					return Collections.emptyList();
				}
				List<String> dataIds = new LinkedList<String>();
				for (UserKeyBeans userKey : userKeysT) {
					if (userKey.getDataId() != null) {
						dataIds.add(Long.toString(userKey.getDataId()));
					}
				}
				// Reached when every key lacks a data id; an IN over an empty list is never built.
				if (dataIds.isEmpty()) {
					return Collections.emptyList();
				}
				enterpriseWhere.and();
				// serverPK is compared with decimal strings: keys with data ids 12 and 40 give
				// serverPK in ('12', '40').
				enterpriseWhere.in("serverPK", dataIds);
			}
			enterpriseQb.orderBy("name", true);
			return enterpriseQb.query();
		}  catch (SQLException sqle) {
			throw new DaoException(sqle);
		}
	}

}
