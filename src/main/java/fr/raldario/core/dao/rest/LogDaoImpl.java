/*
 * Sends a log file to log/add as a multipart form field named file, inside an anonymous RestMethod
 * given to tryThis, and deletes the local file once exchange returns. getClazz returns null, and
 * nothing here decodes a ListResponse.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.io.File;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class LogDaoImpl extends AbstractDao {

    public LogDaoImpl(Context context) {
        super(context);
    }

    public void upload(final Environment pEnvironment, final File pFile) throws DaoException {
        tryThis(new RestMethod<Void>() {
            @Override
            public Void execute() throws DaoException {
                final String url = getUrl(pEnvironment, "log/add");
                final MultiValueMap<String, Object> multipartRequest = new LinkedMultiValueMap<String, Object>();
                multipartRequest.add("file", new FileSystemResource(pFile));
                // The two nulls and MULTIPART_FORM_DATA mirror the enclosure upload, which builds
                // its request the same way.
                final HttpEntity entity = getEntity(multipartRequest, pEnvironment, null, null, MediaType.MULTIPART_FORM_DATA);
                getTemplate(pEnvironment).exchange(url, HttpMethod.POST, entity, Void.class);
                // Deletion comes after the POST, so if exchange throws the file stays on disk. The
                // boolean result of delete is not checked.
                pFile.delete();
                return null;
            }
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return null;
    }

}
