/*
 * Reads racing rows and writes them together with their deposit lists. Reads return only racings
 * whose dateO is null, sorted by name, optionally narrowed to the server keys named in a driver's
 * user keys for one form field. create, update and saveByServerPK write the racing first. They
 * then point each deposit at it and hand the whole list to RacingDepositDaoImpl.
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
import fr.raldario.thuit_core.beans.RacingBeans;
import fr.raldario.thuit_core.beans.RacingDepositBeans;
import fr.raldario.thuit_core.dao.RacingDao;

import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RacingDaoImpl extends AbstractDao<RacingBeans> implements RacingDao {

    public RacingDaoImpl(Context context) {
        super(context);
    }

    @Override
    public List<RacingBeans> find(Environment environment) throws DaoException {
        try {
            Dao<RacingBeans, String> daoRacing = getDao(environment, RacingBeans.class);

            QueryBuilder<RacingBeans, String> builderRacing = daoRacing.queryBuilder();
            builderRacing.where().isNull("dateO");
            builderRacing.orderBy("name", true);

            return builderRacing.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * With no matching keys, every active racing is returned. A single key with a null dataId, or
     * keys that all lack a dataId, give an empty list. Otherwise the result is restricted to
     * serverPK IN the dataIds. Example: dataIds 5 and 9 give IN ("5", "9").
     */
    public List<RacingBeans> findByDriver(Environment environment, String driverPK) throws DaoException {
        try {
            Dao<RacingBeans, String> daoRacing = getDao(environment, RacingBeans.class);

            QueryBuilder<RacingBeans, String> builderRacing = daoRacing.queryBuilder();
            Where<RacingBeans, String> where = builderRacing.where();
            where.isNull("dateO");

            UserKeyDaoImpl userDaoImpl = new UserKeyDaoImpl(mContext);

            // The key query and the in-memory filter below use the same literal field id.
            List<UserKeyBeans> userKeyBeansList = userDaoImpl.findByFormField(environment, driverPK, -71301L);

            List<UserKeyBeans> racingKeyList = new LinkedList<>();
            for (UserKeyBeans userKeyBeanse : userKeyBeansList) {
                // The literal is a long, so it boxes to Long and Long.equals compares by value; an
                // int literal would box to Integer and never be equal.
                if (userKeyBeanse.getFormFieldId().equals(-71301L)) {
                    racingKeyList.add(userKeyBeanse);
                }
            }

            // The serverPK restriction is added only when keys exist; otherwise the dateO
            // condition alone applies.
            if (racingKeyList.size() > 0) {

                if (racingKeyList.size() == 1 && racingKeyList.get(0).getDataId() == null) {
                    return Collections.emptyList();
                }

                List<String> racingList = new LinkedList<>();

                for (UserKeyBeans userKeyBeans : racingKeyList) {
                    if (userKeyBeans.getDataId() != null) {
                        racingList.add(Long.toString(userKeyBeans.getDataId()));
                    }
                }
                if (racingList.isEmpty()) {
                    return Collections.emptyList();
                }

                where.and();
                where.in("serverPK", racingList);
            }

            // Sorting is applied after the where clause is complete and does not change which rows
            // are returned.
            builderRacing.orderBy("name", true);

            return builderRacing.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    @Override
    public RacingBeans find(Environment environment, String localPk) {
        return super.find(environment, localPk, RacingBeans.class);
    }

    @Override
    public RacingBeans findByServerPK(Environment environment, String serverPK) throws DaoException {
        return super.findByServerPK(environment, serverPK, RacingBeans.class);
    }

    @Override
    public RacingBeans create(Environment environment, RacingBeans racingBeans) {
        // The racing is created first, so each deposit gets the stored racing as its parent.
        // getDepositList must not be null, or the loop throws.
        racingBeans = super.create(environment, racingBeans);

        for (RacingDepositBeans racingDeposit : racingBeans.getDepositList()) {
            racingDeposit.setRacing(racingBeans);
        }

        new RacingDepositDaoImpl(mContext).save(environment, racingBeans.getDepositList());

        return racingBeans;
    }

    @Override
    public RacingBeans update(Environment environment, RacingBeans racingBeans) {
        // Same order as create: update the racing, then relink the deposits and save them all.
        racingBeans = super.update(environment, racingBeans);

        for (RacingDepositBeans racingDeposit : racingBeans.getDepositList()) {
            racingDeposit.setRacing(racingBeans);
        }

        new RacingDepositDaoImpl(mContext).save(environment, racingBeans.getDepositList());

        return racingBeans;
    }

    @Override
    public RacingBeans saveByServerPK(Environment environment, RacingBeans racingBeans) throws DaoException {
        // The deposits are also written by server key, matching the way the parent was saved.
        racingBeans = super.saveByServerPK(environment, racingBeans);

        for (RacingDepositBeans racingDeposit : racingBeans.getDepositList()) {
            racingDeposit.setRacing(racingBeans);
        }

        new RacingDepositDaoImpl(mContext).saveByServerPK(environment, racingBeans.getDepositList());

        return racingBeans;
    }

}
