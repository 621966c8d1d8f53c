/*
 * Reads and writes racing deposits. Before a deposit is written, the enterprise it points to is
 * saved through EnterpriseDaoImpl. findTraction takes a drive-out or drive-in deposit and finds
 * the traction deposits around it in time at the same enterprise, within racings whose dateO is
 * null.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.sql.EnterpriseDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.RacingBeans;
import fr.raldario.thuit_core.beans.RacingDepositBeans;
import fr.raldario.thuit_core.dao.RacingDepositDao;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public class RacingDepositDaoImpl extends AbstractDao<RacingDepositBeans> implements RacingDepositDao {

    public RacingDepositDaoImpl(Context context) {
        super(context);
    }

    @Override
    public RacingDepositBeans find(Environment environment, String localPk) {
        return super.find(environment, localPk, RacingDepositBeans.class);
    }

    /**
     * The deposit must be non-null and of type DEPOSIT_DRIVE_OUT or DEPOSIT_DRIVE_IN; any other
     * type throws DaoException. It also needs a deposit enterprise and a schedule time for the
     * query.
     */
    public List<RacingDepositBeans> findTraction(Environment environment, RacingDepositBeans racingDeposit) throws DaoException {
        if (racingDeposit == null) {
            throw new NullPointerException("RacingDeposit ne peut pas être null");
        }

        if (!racingDeposit.getTypeId().equals(CatalogDao.DEPOSIT_DRIVE_OUT) && !racingDeposit.getTypeId().equals(CatalogDao.DEPOSIT_DRIVE_IN)) {
            throw new DaoException("RacingDeposit doit être de type traction");
        }

        try {
            Dao<RacingBeans, String> daoRacing = getDao(environment, RacingBeans.class);

            QueryBuilder<RacingBeans, String> builderRacing = daoRacing.queryBuilder();
            builderRacing.where().isNull("dateO");

            Dao<RacingDepositBeans, String> daoRacingDeposit = getDao(environment, RacingDepositBeans.class);

            QueryBuilder<RacingDepositBeans, String> builderRacingDeposit = daoRacingDeposit.queryBuilder();
            Where<RacingDepositBeans, String> whereRacingDeposit = builderRacingDeposit.where();
            // Candidates are traction deposits other than the given one, excluded by serverPK.
            whereRacingDeposit.in("typeId", CatalogDao.DEPOSIT_DRIVE_OUT, CatalogDao.DEPOSIT_DRIVE_IN);
            whereRacingDeposit.and();
            whereRacingDeposit.ne("serverPK", racingDeposit.getServerPK());

            // A drive-out looks backward: scheduleTime at or before the given one, nearest first.
            // A drive-in looks forward: at or after, earliest first.
            if (racingDeposit.getTypeId().equals(CatalogDao.DEPOSIT_DRIVE_OUT)) {
                whereRacingDeposit.and();
                whereRacingDeposit.le("scheduleTime", racingDeposit.getScheduleTime());
                builderRacingDeposit.orderBy("scheduleTime", false);
            } else if (racingDeposit.getTypeId().equals(CatalogDao.DEPOSIT_DRIVE_IN)) {
                whereRacingDeposit.and();
                whereRacingDeposit.ge("scheduleTime", racingDeposit.getScheduleTime());
                builderRacingDeposit.orderBy("scheduleTime", true);
            }

            Dao<EnterpriseBeans, String> daoEnterprise = getDao(environment, EnterpriseBeans.class);

            QueryBuilder<EnterpriseBeans, String> builderEnterprise = daoEnterprise.queryBuilder();
            // The IN with a single value acts as an equality test on the enterprise's server key;
            // getDeposit must be non-null here.
            builderEnterprise.where().in("serverPK", racingDeposit.getDeposit().getServerPK());

            // The joins limit candidates to deposits at that enterprise whose racing has a null
            // dateO.
            builderRacingDeposit.join(builderEnterprise);
            builderRacingDeposit.join(builderRacing);

            // Calling query on the Where runs the full builder, joins and ordering included.
            List<RacingDepositBeans> racingDepositBeansList = whereRacingDeposit.query();

            List<RacingDepositBeans> finalRacingDepositList = new LinkedList<>();

            // Walks back from the nearest earlier deposit and collects entries until the first
            // drive-out, which is left out. Example: for a drive-out at 10:00 with earlier IN
            // 9:00, IN 8:00, OUT 7:00 and IN 6:00, the result is [IN 9:00, IN 8:00].
            if (racingDeposit.getTypeId().equals(CatalogDao.DEPOSIT_DRIVE_OUT)) {
                for (RacingDepositBeans beans : racingDepositBeansList) {
                    if (beans.getTypeId().equals(CatalogDao.DEPOSIT_DRIVE_OUT)) {
                        return finalRacingDepositList;
                    }
                    finalRacingDepositList.add(beans);
                }
            } else if (racingDeposit.getTypeId().equals(CatalogDao.DEPOSIT_DRIVE_IN)) {
                // A drive-in yields at most one deposit: the earliest traction deposit at or after
                // its time.
                if (!racingDepositBeansList.isEmpty()) {
                    finalRacingDepositList.add(racingDepositBeansList.get(0));
                }
            }

            return finalRacingDepositList;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    @Override
    public RacingDepositBeans findByServerPK(Environment environment, String serverPK) throws DaoException {
        return super.findByServerPK(environment, serverPK, RacingDepositBeans.class);
    }

    @Override
    public RacingDepositBeans create(Environment environment, RacingDepositBeans racingDepositBeans) {
        // The enterprise is saved before the deposit row so that row can reference it; a null
        // deposit skips this step.
        if (racingDepositBeans.getDeposit() != null) {
            new EnterpriseDaoImpl(mContext).save(environment, racingDepositBeans.getDeposit());
        }
        return super.create(environment, racingDepositBeans);
    }

    @Override
    public RacingDepositBeans update(Environment environment, RacingDepositBeans racingDepositBeans) {
        if (racingDepositBeans.getDeposit() != null) {
            new EnterpriseDaoImpl(mContext).save(environment, racingDepositBeans.getDeposit());
        }
        return super.update(environment, racingDepositBeans);
    }

    @Override
    public RacingDepositBeans saveByServerPK(Environment environment, RacingDepositBeans racingDepositBeans) throws DaoException {
        if (racingDepositBeans.getDeposit() != null) {
            // Under saveByServerPK the enterprise is also matched by its server key.
            new EnterpriseDaoImpl(mContext).saveByServerPK(environment, racingDepositBeans.getDeposit());
        }
        return super.saveByServerPK(environment, racingDepositBeans);
    }
}
