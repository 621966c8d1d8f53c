/*
 * Fetches the full colour list from color/search and passes the beans to saveByServerPK on the sql
 * package's ColorDaoImpl, returning that call's result. The call runs in an anonymous RestMethod
 * given to tryThis. Lookup by key, create, update and delete all throw
 * UnsupportedOperationException.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ColorBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.ColorDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class ColorDaoImpl extends AbstractDao implements ColorDao {

    public ColorDaoImpl(final Context pContext) {
        super(pContext);
    }

    @Override
    public List<ColorBeans> find(final Environment pEnvironment) {
        return tryThis(new RestMethod<List<ColorBeans>>() {
            @Override
            public List<ColorBeans> execute() throws DaoException {
                @SuppressWarnings("unchecked")
                final ListResponse<ColorBeans> o = exchange(pEnvironment, HttpMethod.GET, "color/search");
                // The reply is not checked for emptiness, so an empty server list is handed to the
                // sql DAO as it is.
                return new fr.raldario.core.dao.sql.ColorDaoImpl(mContext).saveByServerPK(pEnvironment, o.getBeans());
            }
        });
    }

    @Override
    public ColorBeans find(Environment pEnvironment, String pServerPK) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ColorBeans create(Environment pEnvironment, ColorBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ColorBeans update(Environment pEnvironment, ColorBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment pEnvironment, ColorBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<ColorBeans>>() {};
    }

}
