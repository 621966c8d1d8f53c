/*
 * Reads the video list from the server and saves it to the local SQL store. Only find without a
 * key does network work: it sends a GET to video/search and returns what the SQL DAO's
 * saveByServerPK gives back for those beans. The keyed find, create and update return null, and
 * delete returns 0.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.beans.VideoBeans;
import fr.raldario.core.dao.VideoDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class VideoDaoImpl extends AbstractDao implements VideoDao {

    public VideoDaoImpl(final Context pContext) {
        super(pContext);
    }

    @Override
    public VideoBeans find(final Environment pEnvironment, String pKey) {
        return null;
    }

    @Override
    public List<VideoBeans> find(final Environment pEnvironment) {
        return tryThis(new RestMethod<List<VideoBeans>>() {
            @Override
            public List<VideoBeans> execute() throws DaoException {
                final ListResponse<VideoBeans> response = exchange(pEnvironment, HttpMethod.GET, "video/search");
                // Callers get the list that the local save returns, not the raw response beans.
                return (new fr.raldario.core.dao.sql.VideoDaoImpl(mContext)).saveByServerPK(pEnvironment, response.getBeans());
            }
        });
    }

    @Override
    public VideoBeans create(final Environment pEnvironment, final VideoBeans pBean) {
        return null;
    }

    @Override
    public VideoBeans update(final Environment pEnvironment, final VideoBeans pBean) {
        return null;
    }

    @Override
    public int delete(final Environment pEnvironment, final VideoBeans pBean) {
        return 0;
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        // The anonymous subclass keeps ListResponse<VideoBeans> as a full generic type for
        // deserializing response bodies.
        return new ParameterizedTypeReference<ListResponse<VideoBeans>>() {
        };
    }
}
