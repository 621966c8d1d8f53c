package fr.raldario.core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.VideoBeans;
import fr.raldario.core.beans.VideoSeenBeans;
import fr.raldario.core.dao.VideoSeenDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

/**
 * Records which videos the current user has seen. Finding by id, update and delete do nothing
 * here.
 */
public class VideoSeenDaoImpl extends AbstractDao<VideoSeenBeans> implements
        VideoSeenDao {

	/**
	 * Constructeur
	 * 
	 * @param mContext
	 */
	public VideoSeenDaoImpl(Context mContext) {
		super(mContext);
	}

    /**
     * Retourne la liste des vidéos lues par l'utilisateur
     *
     * @return
     * @throws DaoException
     */
    @Override
    public List<VideoSeenBeans> find(Environment environment) {

        try {
            QueryBuilder<VideoSeenBeans, Integer> qb = getDao(environment,
                    VideoSeenBeans.class).queryBuilder();
            // Only rows whose userC equals the current user's server key are returned, newest
            // first.
            qb.where().eq("userC", environment.getUser().getServerPK());

            // on ordonne par date de création descendante
            qb.orderBy("dateC", false);

            return qb.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Retourne le nombre de vidéo lue par l'utilisateur
     *
     * @param environment
     * @param videos
     * @return
     */
    public long count(Environment environment, List<VideoBeans> videos) throws DaoException {
        try {
            QueryBuilder<VideoSeenBeans, Integer> qb = getDao(environment,
                    VideoSeenBeans.class).queryBuilder();
            Where<VideoSeenBeans, Integer> where = qb.where();
            where.eq("userC", environment.getUser().getServerPK());

            // The video ids feed an IN condition that is combined with the user condition.
            List<Long> ids = new LinkedList<Long>();
            for (VideoBeans video : videos) {
                ids.add(video.getVideoId());
            }
            where.and();
            where.in("videoId", ids);

            // Distinct videos, so a video recorded twice counts once.
            return qb.countOf("DISTINCT videoId");
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Non géré : retourne toujours null
     *
     * @param environment
     * @param id
     * @return
     */
    @Override
    public VideoSeenBeans find(Environment environment, String id) {
        return null;
    }

    /**
     * Créé une vidéo "vu"
     *
     * @param environment
     * @param videoSeen
     * @return
     */
    @Override
    public VideoSeenBeans create(Environment environment, VideoSeenBeans videoSeen) {
        try {
            // Every call inserts a new row; an existing record for the same video is not checked.
            getDao(environment, VideoSeenBeans.class).create(videoSeen);
            return videoSeen;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Non géré : retourne toujours null
     *
     * @param environment
     * @param videoSeen
     * @return
     */
    @Override
    public VideoSeenBeans update(Environment environment, VideoSeenBeans videoSeen)  {
        return null;
    }

    /**
     * Non géré : retourne toujours 0
     *
     * @param environment
     * @param videoSeen
     * @return
     */
    @Override
    public int delete(Environment environment, VideoSeenBeans videoSeen)  {
        return 0;
    }
}
