/*
 * Reads and writes tours, carrying each write through to the tour's driver, deposits, containers
 * and bags. Every write runs the base operation on the tour, saves the driver, then sets each
 * child's tour to the returned bean before passing that list to its own DAO, so children point at
 * the stored tour. saveByServerPK also marks the tour, driver and children as synchronized.
 * Queries select on dateO, finishId, sync and the linked driver; findUnsynchronized starts from
 * the deposit DAO's unsynchronized deposits.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.DriverBeans;
import fr.raldario.thuit_core.beans.TourBagBeans;
import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuit_core.beans.TourContenerBeans;
import fr.raldario.thuit_core.beans.TourDepositBeans;
import fr.raldario.thuit_core.dao.TourDao;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TourDaoImpl extends AbstractDao<TourBeans> implements TourDao {

	public TourDaoImpl(Context context) {
		super(context);
	}

	@Override
	public List<TourBeans> find(Environment environment) throws DaoException {
		try {
			QueryBuilder<TourBeans, Integer> tourQb = getDao(environment, TourBeans.class).queryBuilder();
			// Only tours whose dateO is null are listed, ordered by begin date and then end date,
			// both ascending.
			tourQb.where().isNull("dateO");
			tourQb.orderBy("beginDate", true);
			tourQb.orderBy("endDate", true);
			return tourQb.query();
		}  catch (SQLException sqle) {
			throw new DaoException(sqle);
		}
	}

	@Override
	public TourBeans find(Environment environment, String internalPK) {
		return super.find(environment, internalPK, TourBeans.class);
	}

	public TourBeans findActive(Environment environment, String racingPK, String driverPK) throws DaoException {
		try {
			/****
			 * FIXME condition sur la date trop large et superflue : garder que celle sur l'id tournée en cours
			 */

			Calendar cal = Calendar.getInstance();
			// The window runs from 00:00:00.000 to 23:59:59.999 of the current day in the default
			// time zone: a call at 14:30 matches tours that began at any time today.
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			Date date1 = cal.getTime();
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			cal.set(Calendar.MILLISECOND, 999);
			Date date2 = cal.getTime();
			QueryBuilder<TourBeans, Integer> tourQb = getDao(environment, TourBeans.class).queryBuilder();
			Where<TourBeans, Integer> tourWhere = tourQb.where();
			tourWhere.eq("racingPK", racingPK);
			tourWhere.and();
			tourWhere.between("beginDate", date1, date2);
			// Newest begin date first, so queryForFirst returns the tour that started latest
			// today, or null when none matches.
			tourQb.orderBy("beginDate", false);
			QueryBuilder<DriverBeans, Integer> driverQb = getDao(environment, DriverBeans.class).queryBuilder();
			Where<DriverBeans, Integer> driverWhere = driverQb.where();
			driverWhere.isNull("dateO");
			driverWhere.and();
			// Tours are kept only if their joined driver has a null dateO and a server key
			// different from driverPK.
			driverWhere.ne("serverPK", driverPK);
			tourQb.join(driverQb);
			return tourQb.queryForFirst();
		}  catch (SQLException sqle) {
			throw new DaoException(sqle);
		}
	}

	@Override
	public TourBeans create(Environment environment, TourBeans bean) {
		// The tour is written first so the bean the children are linked to is the one returned by
		// the base create.
		bean = super.create(environment, bean);
		DriverDaoImpl driverDao = new DriverDaoImpl(mContext);
		// The driver goes through save, not create, while the child lists go through create; the
		// lists must be non-null because they are iterated without checks.
		driverDao.save(environment, bean.getDriver());

		for (TourDepositBeans deposit : bean.getDepositList()) {
			deposit.setTour(bean);
		}
		TourDepositDaoImpl depositDao = new TourDepositDaoImpl(mContext);
		depositDao.create(environment, bean.getDepositList());

		for (TourContenerBeans contener : bean.getContenerList()) {
			contener.setTour(bean);
		}
		TourContenerDaoImpl contenerDao = new TourContenerDaoImpl(mContext);
		contenerDao.create(environment, bean.getContenerList());

		for (TourBagBeans bag : bean.getBagList()) {
			bag.setTour(bean);
		}
		TourBagDaoImpl bagDao = new TourBagDaoImpl(mContext);
		bagDao.create(environment, bean.getBagList());

		return bean;
	}

	@Override
	public TourBeans update(Environment environment, TourBeans bean) {
		// Same order as create, but every child list is passed to update.
		bean = super.update(environment, bean);
		DriverDaoImpl driverDao = new DriverDaoImpl(mContext);
		driverDao.save(environment, bean.getDriver());

		for (TourDepositBeans deposit : bean.getDepositList()) {
			deposit.setTour(bean);
		}
		TourDepositDaoImpl depositDao = new TourDepositDaoImpl(mContext);
		depositDao.update(environment, bean.getDepositList());

		for (TourContenerBeans contener : bean.getContenerList()) {
			contener.setTour(bean);
		}
		TourContenerDaoImpl contenerDao = new TourContenerDaoImpl(mContext);
		contenerDao.update(environment, bean.getContenerList());

		for (TourBagBeans bag : bean.getBagList()) {
			bag.setTour(bean);
		}
		TourBagDaoImpl bagDao = new TourBagDaoImpl(mContext);
		bagDao.update(environment, bean.getBagList());
		return bean;
	}

	@Override
	public TourBeans save(Environment environment, TourBeans bean) throws DaoException {
		// Same order as create, with save used for the tour, the driver and every child list.
		bean = super.save(environment, bean);
		DriverDaoImpl driverDao = new DriverDaoImpl(mContext);
		driverDao.save(environment, bean.getDriver());

		for (TourDepositBeans deposit : bean.getDepositList()) {
			deposit.setTour(bean);
		}
		TourDepositDaoImpl depositDao = new TourDepositDaoImpl(mContext);
		depositDao.save(environment, bean.getDepositList());

		for (TourContenerBeans contener : bean.getContenerList()) {
			contener.setTour(bean);
		}
		TourContenerDaoImpl contenerDao = new TourContenerDaoImpl(mContext);
		contenerDao.save(environment, bean.getContenerList());

		for (TourBagBeans bag : bean.getBagList()) {
			bag.setTour(bean);
		}
		TourBagDaoImpl bagDao = new TourBagDaoImpl(mContext);
		bagDao.save(environment, bean.getBagList());

		return bean;
	}

	@Override
	public TourBeans saveByServerPK(Environment environment, TourBeans bean) throws DaoException {
		// Here the driver is written before the tour, and the stored driver it returns replaces
		// the bean's driver, so the tour is saved against that driver.
		DriverDaoImpl driverDao = new DriverDaoImpl(mContext);
		DriverBeans driver = driverDao.saveByServerPK(environment, bean.getDriver());
		driver.setSync(true);
		bean.setDriver(driver);
		// The sync flag is set before the write so the stored tour is marked synchronized; each
		// child is flagged the same way below.
		bean.setSync(true);
		bean = super.saveByServerPK(environment, bean);

		for (TourDepositBeans deposit : bean.getDepositList()) {
			deposit.setSync(true);
			deposit.setTour(bean);
		}
		TourDepositDaoImpl depositDao = new TourDepositDaoImpl(mContext);
		depositDao.saveByServerPK(environment, bean.getDepositList());

		for (TourContenerBeans contener : bean.getContenerList()) {
			contener.setSync(true);
			contener.setTour(bean);
		}
		TourContenerDaoImpl contenerDao = new TourContenerDaoImpl(mContext);
		contenerDao.saveByServerPK(environment, bean.getContenerList());

		for (TourBagBeans bag : bean.getBagList()) {
			bag.setSync(true);
			bag.setTour(bean);
		}
		TourBagDaoImpl bagDao = new TourBagDaoImpl(mContext);
		bagDao.saveByServerPK(environment, bean.getBagList());

		return bean;
	}

	/**
	 * Returns a tour whose dateO is null and whose finishId equals CatalogDao.IN_PROGRESS, joined
	 * to the driver with server key userPK; no order is set, so with several matches which one
	 * comes first is up to the database.
	 */
	public TourBeans findActiveByUser(Environment environment, String userPK) throws DaoException {
		try {
			QueryBuilder<TourBeans, Integer> tourQb = getDao(environment, TourBeans.class).queryBuilder();
			Where<TourBeans, Integer> tourWhere = tourQb.where();
			tourWhere.isNull("dateO");
			tourWhere.and();
			tourWhere.eq("finishId", CatalogDao.IN_PROGRESS);
			QueryBuilder<DriverBeans, Integer> userQb = getDao(environment, DriverBeans.class).queryBuilder();
			Where<DriverBeans, Integer> userWhere = userQb.where();
			userWhere.eq("serverPK", userPK);
			tourQb.join(userQb);
			return tourQb.queryForFirst();
		}  catch (SQLException sqle) {
			throw new DaoException(sqle);
		}
	}

	/**
	 * Deletes the tour with this id only while its dateO is null and its finishId is "-1"; the
	 * result is the number of rows removed, 0 when a condition fails.
	 */
	public int deleteActive(Environment environment, int tourId) throws DaoException {
		try {
			Dao<TourBeans, Integer> tourDao = getDao(environment, TourBeans.class);
			DeleteBuilder<TourBeans, Integer> tourDb = tourDao.deleteBuilder();
			Where<TourBeans, Integer> tourWhere = tourDb.where();
			tourWhere.idEq(tourId);
			tourWhere.and();
			tourWhere.isNull("dateO");
			tourWhere.and();
			tourWhere.eq("finishId", "-1");
			return tourDb.delete();
		}  catch (SQLException sqle) {
			throw new DaoException(sqle);
		}
	}

	/**
	 * Removes every tour row that shares this tour's server key and returns how many went.
	 */
	public int deleteByServerPK(Environment environment, TourBeans tour) throws DaoException {
		try {
			Dao<TourBeans, Integer> tourDao = getDao(environment, TourBeans.class);
			DeleteBuilder<TourBeans, Integer> tourDb = tourDao.deleteBuilder();
			Where<TourBeans, Integer> tourWhere = tourDb.where();
			tourWhere.eq("serverPK", tour.getServerPK());
			return tourDb.delete();
		}  catch (SQLException sqle) {
			throw new DaoException(sqle);
		}
	}

	public List<TourBeans> findUnsynchronized(Environment environment, String userPK) throws DaoException {
		try {
			// A set, so a tour with several unsynchronized deposits is queried once; each
			// deposit's tour must be non-null.
			Set<String> internalPKTourList = new HashSet<String>();
			TourDepositDaoImpl depositDao = new TourDepositDaoImpl(mContext);
			for (TourDepositBeans deposit : depositDao.findUnsynchronized(environment, userPK)) {
				internalPKTourList.add(deposit.getTour().getPK());
			}
			QueryBuilder<TourBeans, Integer> tourQb = getDao(environment, TourBeans.class).queryBuilder();
			Where<TourBeans, Integer> tourWhere = tourQb.where();
			// Only tours that are themselves unsynchronized and have a null dateO are returned: a
			// tour flagged synchronized but holding unsynchronized deposits is left out.
			tourWhere.isNull("dateO");
			tourWhere.and();
			tourWhere.eq("sync", false);
			tourWhere.and();
			tourWhere.in("internalPK", internalPKTourList);
			return tourQb.query();
		} catch (SQLException sqle) {
			throw new DaoException(sqle);
		}
	}

}
