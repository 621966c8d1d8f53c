/*
 * Fetches medication records from the server and copies them into the local SQL store. Only the
 * list find does network work. It sends a GET to medication/search through the inherited exchange
 * helper and returns whatever the SQL DAO's saveByServerPK gives back. The other operations throw
 * UnsupportedOperationException.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.beans.MedicationBeans;
import fr.raldario.core.dao.MedicationDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class MedicationDaoImpl extends AbstractDao implements MedicationDao {

    public MedicationDaoImpl(final Context pContext) {
        super(pContext);
    }

    @Override
    public MedicationBeans find(final Environment pEnvironment, String pKey) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<MedicationBeans> find(final Environment pEnvironment) {
        // The request is wrapped in a RestMethod passed to tryThis, and the value that execute
        // returns becomes the result of find.
        return tryThis(new RestMethod<List<MedicationBeans>>() {
            @Override
            public List<MedicationBeans> execute() throws DaoException {
                final ListResponse<MedicationBeans> response = exchange(pEnvironment, HttpMethod.GET, "medication/search");
                // Callers get the list that the local save returns, not the raw response beans.
                return (new fr.raldario.core.dao.sql.MedicationDaoImpl(mContext)).saveByServerPK(pEnvironment, response.getBeans());
            }
        });
    }

    @Override
    public List<MedicationBeans> findByType(Environment pEnvironment, long pServerPK) {
        throw new UnsupportedOperationException();
    }

    @Override
    public MedicationBeans create(Environment pEnvironment, MedicationBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public MedicationBeans update(Environment pEnvironment, MedicationBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment pEnvironment, MedicationBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        // The empty anonymous subclass keeps the full generic type ListResponse<MedicationBeans>
        // at run time, which a class literal cannot carry.
        return new ParameterizedTypeReference<ListResponse<MedicationBeans>>() {
        };
    }
}
