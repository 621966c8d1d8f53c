/*
 * Talks to the server's aes endpoints and mirrors what it fetches into the local SQL store.
 * findBySampler fetches one sampler's list and saves it through the SQL AesDaoImpl, then returns
 * what that save returns. download requests the PDF for one bean and sends the MD5 of the file it
 * already holds as If-None-Match. When bytes come back, it writes them to a fresh private file,
 * points the bean at that file and updates the local row. The generic find, create, update and
 * delete operations are not offered over REST and throw UnsupportedOperationException.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;
import android.util.Log;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.AesBeans;
import fr.raldario.thuit_core.dao.AesDao;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class AesDaoImpl extends AbstractDao implements AesDao {

    public AesDaoImpl(Context context) {
        super(context);
    }

    @Override
    public AesBeans find(Environment pEnvironment, String pPk) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AesBeans create(Environment pEnvironment, AesBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AesBeans update(Environment pEnvironment, AesBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment pEnvironment, AesBeans pBean) {
        throw new UnsupportedOperationException();
    }

    public List<AesBeans> findBySampler(final Environment pEnvironment, final String pSamplerPK) throws DaoException {
        return tryThis(new RestMethod<List<AesBeans>>() {
            @Override
            public List<AesBeans> execute() throws DaoException {
                Map<String, Object> prms = new HashMap<String, Object>();
                prms.put("samplerPK", pSamplerPK);
                // The prms entry fills the {samplerPK} placeholder in the path.
                ListResponse<AesBeans> resp = exchange(pEnvironment, HttpMethod.GET, "aes/search/{samplerPK}", prms);
                // A SQL DAO is built per call from the same context, so the REST result is stored
                // locally before it is returned.
                fr.raldario.thuit_core.dao.sql.AesDaoImpl aesDao = new fr.raldario.thuit_core.dao.sql.AesDaoImpl(mContext);
                return aesDao.saveByServerPK(pEnvironment, resp.getBeans());
            }
        });
    }

    public void download(final Environment pEnvironment, final AesBeans pBean) throws DaoException {
        tryThis(new RestMethod<AesBeans>() {
            @Override
            public AesBeans execute() throws DaoException {
                Map<String, Object> uriVariables = new HashMap<String, Object>();
                String url = getUrl(pEnvironment, "aes/search/pdf");
                MediaType mediaType = new MediaType("application", "pdf");
                Map<String, String> headers = new HashMap<String, String>();
                // The conditional header is sent only when the bean names a file that exists and
                // can be hashed; otherwise the full PDF is requested.
                if (pBean.getPdf() != null) {
                    File localFile = new File(mContext.getFilesDir(), pBean.getPdf());
                    if (localFile.exists()) {
                        String checksum = checksum(localFile);
                        if (checksum != null) {
                            headers.put("If-None-Match", checksum);
                        }
                    }
                }
                HttpEntity<String> requestEntity = getEntity(pEnvironment, Arrays.asList(mediaType), headers);
                final ResponseEntity<byte[]> resp = getTemplate(pEnvironment).exchange(url, HttpMethod.GET, requestEntity, byte[].class, uriVariables);
                // A missing or empty body leaves the bean and its local row untouched, and the
                // bean is returned as is.
                if (resp.getBody() != null && resp.getBody().length > 0) {
                    // Each download gets a new random UUID name, so the previous file is left in
                    // place rather than overwritten.
                    String newName = String.format("%s.pdf", UUID.randomUUID().toString());
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        is = new ByteArrayInputStream(resp.getBody());
                        os = mContext.openFileOutput(newName, Context.MODE_PRIVATE);
                        byte[] data = new byte[1024];
                        int count;
                        while ((count = is.read(data)) != -1) {
                            os.write(data, 0, count);
                        }
                        pBean.setPdf(newName);
                        pBean.setUploaded(true);
                    } catch (IOException e) {
                        // the bean keeps its previous file
                    } finally {
                        // When openFileOutput fails, os is still null, so os.close() throws and
                        // this catch swallows that exception.
                        try {
                            is.close();
                            os.close();
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                    // Also reached after an IOException, in which case the update stores the bean
                    // with its previous pdf and uploaded values.
                    fr.raldario.thuit_core.dao.sql.AesDaoImpl aesDao = new fr.raldario.thuit_core.dao.sql.AesDaoImpl(mContext);
                    return aesDao.update(pEnvironment, pBean);
                }
                return pBean;
            }
        });
    }

    /**
     * Returns the MD5 of the file's contents as lowercase hex, or null when MD5 is unavailable or
     * the file cannot be read.
     */
    private String checksum(File f) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e("fr.raldario", "Erreur lors de la génération du checksum", e);
            return null;
        }
        InputStream is = null;
        DigestInputStream dis = null;
        try {
            is = new FileInputStream(f);
            dis = new DigestInputStream(is, md);
            byte[] data = new byte[1024];
            // The digest stream updates md with every byte read.
            while (dis.read(data) != -1) {
            }
        } catch (IOException e) {
            Log.e("fr.raldario", "Erreur lors de la génération du checksum", e);
            return null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // ignored
            }
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (IOException e) {
                // ignored
            }
        }
        // digest() is called only after the stream has been fully read; MD5 yields 16 bytes, which
        // gives a 32-character string.
        byte[] digest = md.digest();
        StringBuffer hexString = new StringBuffer("");
        for (int i = 0; i < digest.length; i++) {
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, so each
            // byte stays two digits wide. For example, 0x0a becomes 266, then "10a", then "0a";
            // byte -1 masks to 255, becomes 511, then "1ff", then "ff".
            hexString.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
        }
        return hexString.toString();
    }

    /**
     * Gives the base class the full generic list-response type, which a plain Class object cannot
     * carry because of erasure.
     */
    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<AesBeans>>() {
        };
    }
}
