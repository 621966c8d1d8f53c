/*
 * Syncs records of watched videos between the server and the local SQL store. find sends a GET to
 * videoSeen/search and saves the whole list by server PK. create POSTs one bean to videoSeen/add
 * and saves the first bean of the reply. Both return what the SQL DAO returns. The keyed find and
 * update return null, and delete returns 0.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.beans.VideoSeenBeans;
import fr.raldario.core.dao.VideoSeenDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.util.HashMap;
import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class VideoSeenDaoImpl extends AbstractDao implements VideoSeenDao {

    public VideoSeenDaoImpl(final Context pContext) {
        super(pContext);
    }

    @Override
    public VideoSeenBeans find(final Environment pEnvironment, String pKey) {
        return null;
    }

    @Override
    public List<VideoSeenBeans> find(final Environment pEnvironment) {
        // Runs inside tryThis like create below, so both share the same handling of the
        // RestMethod's result.
        return tryThis(new RestMethod<List<VideoSeenBeans>>() {
            @Override
            public List<VideoSeenBeans> execute() throws DaoException {
                final ListResponse<VideoSeenBeans> response = exchange(pEnvironment, HttpMethod.GET, "videoSeen/search");
                return (new fr.raldario.core.dao.sql.VideoSeenDaoImpl(mContext)).saveByServerPK(pEnvironment, response.getBeans());
            }
        });
    }

    @Override
    public VideoSeenBeans create(final Environment pEnvironment, final VideoSeenBeans pBean) {
        return tryThis(new RestMethod<VideoSeenBeans>() {
            @Override
            public VideoSeenBeans execute() throws DaoException {
                // The map stays empty because the add path has no variables, but this exchange
                // overload takes one alongside the body.
                final HashMap<String, Object> params = new HashMap<String, Object>();
                final ListResponse<VideoSeenBeans> response = exchange(pEnvironment, HttpMethod.POST, "videoSeen/add", params, pBean);
                // The first bean of the server's reply, not pBean, is saved locally by server PK
                // and returned. With an empty reply, get(0) throws here.
                return new fr.raldario.core.dao.sql.VideoSeenDaoImpl(mContext).saveByServerPK(pEnvironment, response.getBeans().get(0));
            }
        });
    }

    @Override
    public VideoSeenBeans update(final Environment pEnvironment, final VideoSeenBeans pBean) {
        return null;
    }

    @Override
    public int delete(final Environment pEnvironment, final VideoSeenBeans pBean) {
        return 0;
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        // The anonymous subclass keeps ListResponse<VideoSeenBeans> as a full generic type for
        // deserializing response bodies.
        return new ParameterizedTypeReference<ListResponse<VideoSeenBeans>>() {
        };
    }
}
