package fr.raldario.core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.VideoBeans;
import fr.raldario.core.beans.VideoSeenBeans;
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
	 * Nombre de vidéos vues, ou non vues, par l'utilisateur. A video is seen when the user has at
	 * least one seen record of it, however many.
	 *
	 * @param seen vrai pour les vidéos vues, faux pour les autres
	 */
	public long count(Environment environment, boolean seen) throws DaoException {
		try {
			final QueryBuilder<VideoSeenBeans, Integer> seenQb = getDao(environment, VideoSeenBeans.class).queryBuilder();
			seenQb.selectColumns(VideoSeenBeans.COLUMN_VIDEO_ID).where().eq(VideoSeenBeans.COLUMN_USERC, environment.getUser().getServerPK());
			final Where<VideoBeans, Integer> where = getDao(environment, VideoBeans.class).queryBuilder().where();
			return (seen ? where.in(VideoBeans.COLUMN_VIDEO_ID, seenQb) : where.notIn(VideoBeans.COLUMN_VIDEO_ID, seenQb)).countOf();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}
}
