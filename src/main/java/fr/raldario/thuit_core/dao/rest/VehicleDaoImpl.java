/*
 * Loads the vehicle list from the REST server's vehicle/search endpoint and stores it in the local
 * database through the SQL VehicleDaoImpl. Find by key, create, update and delete all throw
 * UnsupportedOperationException.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.VehicleBeans;
import fr.raldario.thuit_core.dao.VehicleDao;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

/**
 * DaoImpl of Vehicle
 */
public class VehicleDaoImpl extends AbstractDao implements VehicleDao {

    public VehicleDaoImpl(Context applicationContext) {
        super(applicationContext);
    }

    @Override
    public VehicleBeans find(Environment environment, String stringPK) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<VehicleBeans> find(final Environment pEnvironment) throws DaoException {

        return tryThis(new RestMethod<List<VehicleBeans>>() {

            @Override
            public List<VehicleBeans> execute() throws DaoException {
                // This overload of exchange takes no URI variables because the path has no
                // placeholders.
                ListResponse<VehicleBeans> response = exchange(pEnvironment, HttpMethod.GET, "vehicle/search");

                fr.raldario.thuit_core.dao.sql.VehicleDaoImpl dao = new fr.raldario.thuit_core.dao.sql.VehicleDaoImpl(mContext);
                // Each returned vehicle is stored by its server PK. The caller gets the list that
                // the SQL DAO returns, built with the inherited mContext.
                return dao.saveByServerPK(pEnvironment, response.getBeans());
            }
        });
    }

    @Override
    public VehicleBeans create(Environment environment, VehicleBeans VehicleBeans) {
        throw new UnsupportedOperationException();
    }

    @Override
    public VehicleBeans update(Environment environment, VehicleBeans VehicleBeans) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment environment, VehicleBeans VehicleBeans) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        // The anonymous subclass keeps ListResponse<VehicleBeans> at runtime, so the response can
        // be read as a list of vehicles.
        return new ParameterizedTypeReference<ListResponse<VehicleBeans>>() {};
    }
}
