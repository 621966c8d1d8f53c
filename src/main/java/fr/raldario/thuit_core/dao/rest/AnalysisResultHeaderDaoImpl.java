/*
 * Fetches the analysis result headers of one sampler from the server, stores them locally through
 * the SQL AnalysisResultHeaderDaoImpl and returns what that save returns. The generic find,
 * create, update and delete operations throw UnsupportedOperationException over REST.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.AnalysisResultHeaderBeans;
import fr.raldario.thuit_core.dao.AnalysisResultHeaderDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class AnalysisResultHeaderDaoImpl extends AbstractDao implements AnalysisResultHeaderDao {

    public AnalysisResultHeaderDaoImpl(Context context) {
        super(context);
    }

    @Override
    public AnalysisResultHeaderBeans find(Environment pEnvironment, String pPk) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AnalysisResultHeaderBeans create(Environment pEnvironment, AnalysisResultHeaderBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AnalysisResultHeaderBeans update(Environment pEnvironment, AnalysisResultHeaderBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment pEnvironment, AnalysisResultHeaderBeans pBean) {
        throw new UnsupportedOperationException();
    }

    public List<AnalysisResultHeaderBeans> findBySampler(final Environment pEnvironment, final String pSamplerPK) throws DaoException {
        return tryThis(new RestMethod<List<AnalysisResultHeaderBeans>>() {
            @Override
            public List<AnalysisResultHeaderBeans> execute() throws DaoException {
                Map<String, Object> prms = new HashMap<String, Object>();
                prms.put("samplerPK", pSamplerPK);
                // The samplerPK entry fills the {samplerPK} placeholder of the sampler search
                // path, and the reply arrives as a ListResponse whose beans are read next.
                ListResponse<AnalysisResultHeaderBeans> response = exchange(pEnvironment, HttpMethod.GET, "analysisResultHeader/search/sampler/{samplerPK}", prms);
                fr.raldario.thuit_core.dao.sql.AnalysisResultHeaderDaoImpl analysisResultHeaderDao = new fr.raldario.thuit_core.dao.sql.AnalysisResultHeaderDaoImpl(mContext);
                // The fetched beans go to saveByServerPK of a SQL DAO built from the same context,
                // and callers receive the list that save returns, not the raw server list.
                return analysisResultHeaderDao.saveByServerPK(pEnvironment, response.getBeans());
            }
        });
    }

    /**
     * Supplies ListResponse<AnalysisResultHeaderBeans> as a ParameterizedTypeReference, because
     * the anonymous subclass keeps the generic argument that erasure would otherwise drop.
     */
    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<AnalysisResultHeaderBeans>>() {
        };
    }
}
