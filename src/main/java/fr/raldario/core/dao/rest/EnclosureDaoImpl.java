/*
 * Moves enclosure files between app-private storage on the device and a REST service. A download
 * fetches raw bytes as an octet stream and writes them to a new, randomly named .jpg file through
 * Context.openFileOutput. It then sets the bean's link and uploaded flag and calls update on the
 * sql package's EnclosureDaoImpl. An upload posts the file named by the bean's link as multipart
 * form data, sets the same flag and calls the same update. Once the uploaded flag is true, both
 * download and upload return early without sending a request.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.EnclosureDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class EnclosureDaoImpl extends AbstractDao implements EnclosureDao {

    private static final String TAG = "fr.raldario";

    public EnclosureDaoImpl(Context context) {
        super(context);
    }

    @Override
    public EnclosureBeans find(Environment pEnvironment, String pServerPK) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EnclosureBeans create(Environment pEnvironment, EnclosureBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EnclosureBeans update(Environment pEnvironment, EnclosureBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment pEnvironment, EnclosureBeans pBean) {
        throw new UnsupportedOperationException();
    }

    public void download(final Environment pEnvironment, final EnclosureBeans pEnclosure) throws DaoException {
        // A bean already flagged as uploaded is skipped. Because an upload sets this flag, a file
        // sent from this device is never downloaded back.
        if (pEnclosure.isUploaded()) {
            return;
        }
        // The bean returned by the sql update is dropped here; callers see the changes only
        // through the mutated pEnclosure.
        tryThis(new RestMethod<EnclosureBeans>() {
            @Override
            public EnclosureBeans execute() throws DaoException {
                final Map<String, Object> params = new HashMap<String, Object>();
                params.put("stringPK", pEnclosure.getServerPK());
                final String url = getUrl(pEnvironment, "enclosure/search/file/{stringPK}");
                // Only an octet stream is accepted, and the body is read as raw bytes rather than
                // as a ListResponse.
                final HttpEntity entity = getEntity(pEnvironment, Arrays.asList(MediaType.APPLICATION_OCTET_STREAM));
                final ResponseEntity<byte[]> response = getTemplate(pEnvironment).exchange(url, HttpMethod.GET, entity, byte[].class, params);
                // A random UUID name keeps each download from overwriting an earlier one. The .jpg
                // suffix is fixed, whatever the content is.
                final String fileName = String.format("%s.jpg", UUID.randomUUID().toString());
                InputStream is = null;
                OutputStream outputStream = null;
                try {
                    is = new ByteArrayInputStream(response.getBody());
                    // Mode 0 is Context.MODE_PRIVATE, so the file goes to app-private storage and
                    // replaces any file with the same name.
                    outputStream = mContext.openFileOutput(fileName, 0);
                    int read;
                    // Copies in 1024-byte chunks. For a 2500-byte body the loop writes 1024, 1024
                    // and 452 bytes, and then read returns -1.
                    final byte[] buffer = new byte[1024];
                    while ((read = is.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }
                    // Saving enclosure
                    pEnclosure.setLink(fileName);
                    pEnclosure.setUploaded(true);
                } catch (IOException e) {
                    // ignored, the enclosure is saved as it is
                } finally {
                    // Each stream is closed in its own try, so a failure closing one still lets
                    // the other close.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
                // This update runs even after an IOException; in that case it stores the bean
                // unchanged.
                return new fr.raldario.core.dao.sql.EnclosureDaoImpl(mContext).update(pEnvironment, pEnclosure);
            }
        });
    }

    /**
     * Follows the same flow as the enclosure download, but the file is looked up by the fact's
     * server key and the fact's own enclosure bean is the one changed. getEnclosure must not
     * return null, since isUploaded is called on it first.
     */
    public void download(final Environment pEnvironment, final FactBeans pFact) throws DaoException {
        if (pFact.getEnclosure().isUploaded()) {
            return;
        }
        tryThis(new RestMethod<EnclosureBeans>() {
            @Override
            public EnclosureBeans execute() throws DaoException {
                final Map<String, Object> params = new HashMap<String, Object>();
                params.put("factPK", pFact.getServerPK());
                final String url = getUrl(pEnvironment, "enclosure/search/file/fact/{factPK}");
                final HttpEntity entity = getEntity(pEnvironment, Arrays.asList(MediaType.APPLICATION_OCTET_STREAM));
                final ResponseEntity<byte[]> response = getTemplate(pEnvironment).exchange(url, HttpMethod.GET, entity, byte[].class, params);
                final String fileName = String.format("%s.jpg", UUID.randomUUID().toString());
                InputStream is = null;
                OutputStream outputStream = null;
                try {
                    is = new ByteArrayInputStream(response.getBody());
                    outputStream = mContext.openFileOutput(fileName, 0);
                    int read;
                    final byte[] buffer = new byte[1024];
                    while ((read = is.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }
                    // Saving enclosure
                    pFact.getEnclosure().setLink(fileName);
                    pFact.getEnclosure().setUploaded(true);
                } catch (IOException e) {
                    // ignored, the enclosure is saved as it is
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
                return new fr.raldario.core.dao.sql.EnclosureDaoImpl(mContext).update(pEnvironment, pFact.getEnclosure());
            }
        });
    }

    /**
     * Returns the bean unchanged when it is already uploaded; otherwise returns whatever the sql
     * update returns.
     */
    public EnclosureBeans upload(final Environment pEnvironment, final EnclosureBeans pEnclosure) throws DaoException {
        if (pEnclosure.isUploaded()) {
            return pEnclosure;
        }
        return tryThis(new RestMethod<EnclosureBeans>() {
            @Override
            public EnclosureBeans execute() throws DaoException {
                final String url = getUrl(pEnvironment, "enclosure/add/file");
                final MultiValueMap<String, Object> multipartRequest =  new LinkedMultiValueMap<String, Object>();
                final String link = pEnclosure.getLink();
                // The link is a file name relative to getFilesDir, the same form a download
                // stores.
                final File file = new File(mContext.getFilesDir(), link);
                multipartRequest.add("file", new FileSystemResource(file));
                final HttpEntity entity = getEntity(multipartRequest, pEnvironment, null, null, MediaType.MULTIPART_FORM_DATA);
                // The reply body is ignored (Void). If exchange throws, the flag is not set and
                // the sql update does not run.
                getTemplate(pEnvironment).exchange(url, HttpMethod.POST, entity, Void.class);
                pEnclosure.setUploaded(true);
                return new fr.raldario.core.dao.sql.EnclosureDaoImpl(mContext).update(pEnvironment, pEnclosure);
            }
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<EnclosureBeans>>() {};
    }

}
