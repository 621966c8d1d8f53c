package fr.raldario.core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;

import fr.raldario.core.beans.VideoBeans;
import fr.raldario.core.dao.VideoDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;
import java.util.List;

/**
 * Implémentation du dao des vidéos
 */
public class VideoDaoImpl extends AbstractDao<VideoBeans> implements VideoDao {

	public VideoDaoImpl(Context context) {
		super(context);
	}

	@Override
	public VideoBeans find(Environment environment, String id) {
		return super.find(environment, id, VideoBeans.class);
	}

	/**
	 * Toutes les vidéos, les plus récentes d'abord.
	 */
	@Override
	public List<VideoBeans> find(Environment environment) {
		try {
			final QueryBuilder<VideoBeans, Integer> qb = getDao(environment, VideoBeans.class).queryBuilder();
			qb.orderBy(VideoBeans.COLUMN_DATEC, false);
			return qb.query();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Nombre de vidéos vues, ou non vues, par l'utilisateur. The seen ones are counted by
	 * VideoSeenDaoImpl, one per video.
	 *
	 * @param seen vrai pour les vidéos vues, faux pour les autres
	 */
	public long count(Environment environment, boolean seen) throws DaoException {
		final List<VideoBeans> videos = find(environment);
		final long seenCount = new VideoSeenDaoImpl(mContext).count(environment, videos);
		return seen ? seenCount : videos.size() - seenCount;
	}
}
