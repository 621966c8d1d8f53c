/*
 * Lists establishment-sample rows that have collectorId 0 and a null dateO, sorted by name. The
 * three-argument findCollector also narrows them to the server keys listed in a driver's user keys
 * for one form field, read through UserKeyDaoImpl. Single rows are found by local or server key
 * through the base class.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.sql.UserKeyDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.EstablishmentSampleBeans;
import fr.raldario.thuit_core.dao.EstablishmentSampleDao;

import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class EstablishmentSampleDaoImpl extends AbstractDao<EstablishmentSampleBeans> implements EstablishmentSampleDao {

    public EstablishmentSampleDaoImpl(Context context) {
        super(context);
    }

    @Override
    public List<EstablishmentSampleBeans> findCollector(Environment environment) throws DaoException {
        try {
            Dao<EstablishmentSampleBeans, String> dao = this.getDao(environment, EstablishmentSampleBeans.class);

            QueryBuilder<EstablishmentSampleBeans, String> query = dao.queryBuilder();
            Where<EstablishmentSampleBeans, String> where = query.where();
            where.eq("collectorId", 0);
            where.and();
            where.isNull("dateO");
            query.orderBy("name", true);

            return query.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * With no matching keys and a null formId, every unassigned row is returned. With no matching
     * keys and a non-null formId, the result is empty. With keys present, the result is limited to
     * the serverPK values taken from the keys' dataIds.
     */
    public List<EstablishmentSampleBeans> findCollector(Environment environment, String driverPK, Long formId) throws DaoException {
        try {
            Dao<EstablishmentSampleBeans, String> dao = this.getDao(environment, EstablishmentSampleBeans.class);

            QueryBuilder<EstablishmentSampleBeans, String> query = dao.queryBuilder();
            Where<EstablishmentSampleBeans, String> establishmentSampleWhere = query.where();
            establishmentSampleWhere.eq("collectorId", 0);
            establishmentSampleWhere.and();
            establishmentSampleWhere.isNull("dateO");

            // The same derived field id is used both to query the keys and to filter them again in
            // memory.
            Long formFieldId = UserKeyDaoImpl.recoverFormField(-249L);

            UserKeyDaoImpl userDaoImpl = new UserKeyDaoImpl(mContext);

            List<UserKeyBeans> userKeyBeansList = userDaoImpl.findByFormField(environment, driverPK, formFieldId);

            List<UserKeyBeans> collectorKeyList = new LinkedList<>();
            // Keeps only keys whose form field id equals the derived one; Long.equals compares
            // values, so boxed ids with equal values match.
            for (UserKeyBeans userKeyBeanse : userKeyBeansList) {
                if (userKeyBeanse.getFormFieldId().equals(formFieldId)) {
                    collectorKeyList.add(userKeyBeanse);
                }
            }
            // formId is used only here, as a switch: a non-null value turns "no keys" into "no
            // results".
            if (formId != null && collectorKeyList.size() == 0) {
                return Collections.emptyList();
            }

            if (collectorKeyList.size() > 0) {
                // A single key with a null dataId gives an empty list straight away.
                if (collectorKeyList.size() == 1 && collectorKeyList.get(0).getDataId() == null) {
                    return Collections.emptyList();
                }

                // Builds the IN list from dataIds as strings, skipping nulls. Example: dataIds 12,
                // null and 7 give ("12", "7"). If every dataId is null, the result is empty.
                List<String> establishmentSampleList = new LinkedList<>();

                for (UserKeyBeans userKeyBeans : collectorKeyList) {
                    if (userKeyBeans.getDataId() != null) {
                        establishmentSampleList.add(Long.toString(userKeyBeans.getDataId()));
                    }
                }
                if (establishmentSampleList.isEmpty()) {
                    return Collections.emptyList();
                }
                // Appended after the collectorId and dateO conditions, so all three must hold.
                establishmentSampleWhere.and();
                establishmentSampleWhere.in("serverPK", establishmentSampleList);
            }

            query.orderBy("name", true);

            return query.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    @Override
    public List<EstablishmentSampleBeans> findByAlternateSampler(Environment environment, Long alternateSampler) throws DaoException {
        return null;
    }

    @Override
    public EstablishmentSampleBeans findByServerPK(Environment environment, String serverPK) throws DaoException {
        return super.findByServerPK(environment, serverPK, EstablishmentSampleBeans.class);
    }

    @Override
    public EstablishmentSampleBeans find(Environment environment, String localPk) {
        return super.find(environment, localPk, EstablishmentSampleBeans.class);
    }

}
