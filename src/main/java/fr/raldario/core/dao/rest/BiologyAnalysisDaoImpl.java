/*
 * REST implementation of BiologyAnalysisDao that supports only the laboratory search. It fetches
 * one laboratory's analyses through the synchronized GET exchange, saves them with the SQL-side
 * BiologyAnalysisDaoImpl and returns that save call's result. The generic find, create, update and
 * delete operations throw UnsupportedOperationException.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.BiologyAnalysisBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.BiologyAnalysisDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

/**
 * Implémentation de {@link BiologyAnalysisDao}
 */
public class BiologyAnalysisDaoImpl extends AbstractDao implements BiologyAnalysisDao {

    public BiologyAnalysisDaoImpl(Context context) {
        super(context);
    }

    @Override
    public BiologyAnalysisBeans find(Environment environment, String uuid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BiologyAnalysisBeans create(Environment environment, BiologyAnalysisBeans bean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BiologyAnalysisBeans update(Environment environment, BiologyAnalysisBeans bean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment environment, BiologyAnalysisBeans bean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<BiologyAnalysisBeans> findByLaboratory(final Environment environment, final String laboratoryServerPK) {
        // tryThis turns 403, 410 and 423 responses into LoginException, UpdateException and
        // ResetException.
        return tryThis(new RestMethod<List<BiologyAnalysisBeans>>() {
            @Override
            public List<BiologyAnalysisBeans> execute() throws DaoException {
                Map<String, Object> variables = new HashMap<String, Object>();
                variables.put("laboratoryId", laboratoryServerPK);
                // The unpaged exchange sends the last synchronization date for this laboratory's
                // URL as If-Modified-Since and records the server's new date.
                ListResponse<BiologyAnalysisBeans> response = exchange(environment, HttpMethod.GET, "biologyAnalysis/search/laboratory/{laboratoryId}", variables);

                // Beans are saved locally by server primary key and the saved list is returned;
                // each call builds a new SQL DAO with the same context.
                return new fr.raldario.core.dao.sql.BiologyAnalysisDaoImpl(mContext).saveByServerPK(environment, response.getBeans());
            }
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        // Type token that lets RestTemplate deserialize the generic ListResponse of
        // BiologyAnalysisBeans; each call creates a new anonymous subclass.
        return new ParameterizedTypeReference<ListResponse<BiologyAnalysisBeans>>() {
        };
    }
}
