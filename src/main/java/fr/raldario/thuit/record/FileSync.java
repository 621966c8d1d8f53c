package fr.raldario.thuit.record;

import android.content.Context;

import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.dao.rest.EnclosureDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;

import org.springframework.web.client.HttpStatusCodeException;

/**
 * Only the first enclosure passed to execute is uploaded. An HTTP error status leaves doIt as a
 * DaoException, so the task ends as a failure.
 */
public class FileSync extends PadAsyncTask<EnclosureBeans, Void, Void> {

    public FileSync(Context pContext, Environment pEnvironment) {
        super(pContext, pEnvironment);
    }

    @Override
    protected Void doIt(EnclosureBeans... pEnclosures) throws DaoException {
        try {
            new EnclosureDaoImpl(getContext()).upload(getEnvironment(), pEnclosures[0]);
        } catch (HttpStatusCodeException e) {
            throw new DaoException(e);
        }

        return null;
    }

}
