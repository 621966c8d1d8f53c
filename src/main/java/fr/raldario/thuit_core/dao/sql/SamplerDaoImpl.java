/*
 * Stores sampler accounts through the generic base DAO, keeping passwords as SHA-256 hashes and
 * attaching the sampler's user keys, looked up by its server key, after each read and most writes.
 * connect finds the account matching the environment's current user by upper-cased mnemonic and
 * hashed password. save and saveByServerPK also replace the sampler's stored user keys and save
 * its establishment links. The NoPassword variants write the bean but keep the password already
 * stored for that row.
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
import fr.raldario.core.utils.StringUtils;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.beans.SamplerEstablishmentBeans;
import fr.raldario.thuit_core.dao.SamplerDao;

import java.sql.SQLException;
import java.util.List;

public class SamplerDaoImpl extends AbstractDao<SamplerBeans> implements SamplerDao {

	public SamplerDaoImpl(Context context) {
		super(context);
	}

	/**
	 * Every row is returned, and each one costs a further user-key query to fill its keys.
	 */
	public List<SamplerBeans> find(Environment environment) throws DaoException {
		try {
			Dao<SamplerBeans, Integer> samplerDao = getDao(environment, SamplerBeans.class);
			List<SamplerBeans> samplerBeans = samplerDao.queryForAll();
			for (SamplerBeans samplerBean : samplerBeans) {
				loadUserKey(environment, samplerBean);
			}
			return samplerBeans;
		} catch (SQLException sqle) {
			throw new DaoException(sqle);
		}
	}
	
	@Override
	public SamplerBeans find(Environment environment, String internalPK) {
		SamplerBeans ret = super.find(environment, internalPK, SamplerBeans.class);
		// loadUserKey ignores null, so a missing row comes back as null without a key lookup.
		loadUserKey(environment, ret);
		return ret;
	}

	@Override
	public SamplerBeans findByServerPK(Environment environment, String serverPK) throws DaoException {
		SamplerBeans ret = super.findByServerPK(environment, serverPK, SamplerBeans.class);
		loadUserKey(environment, ret);
		return ret;
	}

	@Override
	public SamplerBeans connect(Environment environment) throws DaoException {
		try {
			Dao<SamplerBeans, Integer> userDao = getDao(environment, SamplerBeans.class);
			QueryBuilder<SamplerBeans, Integer> userQb = userDao.queryBuilder();
			// The mnemonic is upper-cased before matching and the password is compared as its
			// SHA-256 hash, the form create and save store it in.
			Where<SamplerBeans, Integer> where = userQb.where();
			where.eq("mnemonic", environment.getUser().getMnemonic().toUpperCase());
			where.and();
			where.eq("password", StringUtils.sha256(environment.getUser().getPassword()));
			// queryForFirst yields null when nothing matches, which loadUserKey passes over, so a
			// failed login returns null.
			SamplerBeans ret = userQb.queryForFirst();
			loadUserKey(environment, ret);
			return ret;
		}  catch (SQLException sqle) {
			throw new DaoException(sqle);
		}
	}

	@Override
	public SamplerBeans create(Environment environment, SamplerBeans bean) {
		// The caller's bean is changed in place: after this line its password field holds the
		// hash.
		bean.setPassword(StringUtils.sha256(bean.getPassword()));
		try {
			Dao<SamplerBeans, Integer> samplerDao = getDao(environment, SamplerBeans.class);
			samplerDao.create(bean);
			loadUserKey(environment, bean);
			return bean;
		} catch (SQLException sqle) {
			throw new DaoException(sqle);
		}
	}
	
	public SamplerBeans updateNoPassword(Environment environment, SamplerBeans bean) throws DaoException {
		try {
			Dao<SamplerBeans, Integer> dao = super.getDao(environment, SamplerBeans.class);
			// The stored row with the bean's id supplies the password, so the update writes back
			// the existing hash instead of whatever the bean holds; with no such row oldSampler is
			// null and the next line throws.
			SamplerBeans oldSampler = dao.queryForSameId(bean);
			bean.setPassword(oldSampler.getPassword());
			dao.update(bean);
			return bean;
		} catch (SQLException sqle) {
			throw new DaoException(sqle);
		}
	}
	
	public SamplerBeans saveNoPassword(Environment environment, SamplerBeans bean) throws DaoException {
		// An id of 0 marks a bean not yet stored, so it is inserted through create, which hashes
		// its password; any other id is updated with the stored password kept.
		if (bean.getId() == 0) {
			return create(environment, bean);
		} else {
			return updateNoPassword(environment, bean);
		}
	}

	@Override
	public SamplerBeans save(Environment environment, SamplerBeans bean) throws DaoException {
		// The hash is set on a clone, so the caller's bean keeps its own password value.
		SamplerBeans bean2 = bean.clone();
		bean2.setPassword(StringUtils.sha256(bean.getPassword()));
		bean2 = super.save(environment, bean2);
		// Keys are pointed at the saved copy, then every key stored for this server key is deleted
		// before the new set is written, so removed keys do not linger.
		if (bean2.getKeys() != null) {
			for (UserKeyBeans key : bean2.getKeys()) {
				key.setUser(bean2);
			}
			UserKeyDaoImpl userKeyDao = new UserKeyDaoImpl(mContext);
			userKeyDao.delete(environment, bean.getServerPK());
			userKeyDao.save(environment, bean2.getKeys());
		}
		loadUserKey(environment, bean2);
		// The establishment list is iterated without a null check, so it must be non-null here.
		for (SamplerEstablishmentBeans samplerEstablishmentBean : bean2.getSamplerEstablishmentList()) {
			samplerEstablishmentBean.setSampler(bean2);
		}
		SamplerEstablishmentDaoImpl samplerEstablishmentDao = new SamplerEstablishmentDaoImpl(mContext);
		samplerEstablishmentDao.save(environment, bean2.getSamplerEstablishmentList());
		return bean2;
	}

	@Override
	public SamplerBeans saveByServerPK(Environment environment, SamplerBeans bean) throws DaoException {
		// Unlike save, no hashing happens here: the password is written exactly as the bean
		// carries it.
		SamplerBeans bean2 = super.saveByServerPK(environment, bean);
		if (bean2.getKeys() != null) {
			for (UserKeyBeans key : bean2.getKeys()) {
				key.setUser(bean2);
			}
			UserKeyDaoImpl userKeyDao = new UserKeyDaoImpl(mContext);
			userKeyDao.delete(environment, bean.getServerPK());
			userKeyDao.saveByServerPK(environment, bean2.getKeys());
		}
		loadUserKey(environment, bean2);
		for (SamplerEstablishmentBeans samplerEstablishmentBean : bean2.getSamplerEstablishmentList()) {
			samplerEstablishmentBean.setSampler(bean2);
		}
		SamplerEstablishmentDaoImpl samplerEstablishmentDao = new SamplerEstablishmentDaoImpl(mContext);
		samplerEstablishmentDao.saveByServerPK(environment, bean2.getSamplerEstablishmentList());
		return bean2;
	}
	
	public SamplerBeans saveByServerPKNoPassword(Environment environment, SamplerBeans bean) throws DaoException {
		// Without a server key the bean is inserted through create, which hashes its password.
		// Otherwise the stored row's password replaces the bean's; if no row has that server key,
		// the bean's own password is written unhashed.
		if (bean.getServerPK() == null) {
			return create(environment, bean);
		} else {
			SamplerBeans oldSampler = findByServerPK(environment, bean.getServerPK());
			if (oldSampler != null) {
				bean.setPassword(oldSampler.getPassword());
			}
			return super.saveByServerPK(environment, bean);
		}
	}
	
	private void loadUserKey(Environment environment, SamplerBeans sampler) throws DaoException {
		if (sampler != null) {
			// Keys are found by the sampler's server key, not its local id, and replace whatever
			// keys the bean held.
			List<UserKeyBeans> keys = new UserKeyDaoImpl(mContext).findByUser(environment, sampler.getServerPK());
			sampler.setKeys(keys);
		}
	}

}
