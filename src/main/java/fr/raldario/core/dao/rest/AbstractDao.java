/*
 * Base for REST DAOs. The getEntity overloads build Spring HttpEntity objects with Basic
 * authentication, media types, an optional If-Modified-Since date, a User-Agent and an app-version
 * header, and they all end in one of two builders, one without a body and one with. The exchange
 * methods send these through the RestTemplate and base URL from RestManager. The reading exchanges
 * take the last synchronization date for a URL from SynchronizeDaoImpl and store the server's new
 * date afterwards. The paged variant repeats the request until the reported size is reached.
 * Subclasses supply the deserialization type through getClazz and wrap calls in tryThis.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.beans.Synchronize;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.RestManager;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.sql.SynchronizeDaoImpl;
import fr.raldario.core.dao.utils.DaoException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriTemplate;

/**
 * Abstract Dao
 */
public abstract class AbstractDao {

    protected static final String TAG = "fr.raldario";

    /**
     * Android context used for the User-Agent and app-version headers, for RestManager lookups and
     * for the synchronization store; it is set once in the constructor.
     */
    protected final Context mContext;

    /**
     * Constructeur
     * 
     * @param context
     *            context
     */
    public AbstractDao(final Context context) {
        super();
        this.mContext = context;
    }

    /**
     * Ajouter le header 'Content-Type: application/json'
     * 
     * @param environment
     *            environment
     * @return entity
     */
    protected <T> HttpEntity<T> getEntity(final Environment environment) {
        // Body-less entity authenticated with the environment user's mnemonic and password, with
        // JSON Accept and Content-Type and no If-Modified-Since; getUser() must not return null.
        return getEntity(environment.getUser().getMnemonic(), environment.getUser().getPassword(), null);
    }

    protected <T> HttpEntity<T> getEntity(final Environment environment, List<MediaType> acceptedMediaTypes) {
        // Same credentials, with caller-chosen Accept types, JSON Content-Type, no date and no
        // extra headers.
        return getEntity(environment.getUser().getMnemonic(), environment.getUser().getPassword(), null, acceptedMediaTypes, MediaType.APPLICATION_JSON, null);
    }

    protected <T> HttpEntity<T> getEntity(final Environment environment, List<MediaType> acceptedMediaTypes, Map<String, String> extraHeaders) {
        return getEntity(environment.getUser().getMnemonic(), environment.getUser().getPassword(), null, acceptedMediaTypes, MediaType.APPLICATION_JSON, extraHeaders);
    }

    protected <T> HttpEntity<T> getEntity(final Environment environment, List<MediaType> acceptedMediaTypes, final MediaType mediaType) {
        // Lets the caller choose both the Accept types and the Content-Type; no date is sent.
        return getEntity(environment.getUser().getMnemonic(), environment.getUser().getPassword(), null, acceptedMediaTypes, mediaType, null);
    }

    protected <T> HttpEntity<T> getEntity(final Environment environment, List<MediaType> acceptedMediaTypes, final MediaType mediaType, Map<String, String> extraHeaders) {
        return getEntity(environment.getUser().getMnemonic(), environment.getUser().getPassword(), null, acceptedMediaTypes, mediaType, extraHeaders);
    }

    /**
     * Ajouter le header 'Content-Type: application/json'
     * 
     * @param objetUpload
     *            envoyer au web service
     * @param environment
     *            environment
     * @return entity
     */
    protected <T> HttpEntity<T> getEntity(final T objetUpload, final Environment environment) {
        // Entity carrying objetUpload as its body, with JSON defaults and no If-Modified-Since
        // header.
        return getEntity(objetUpload, environment.getUser().getMnemonic(), environment.getUser().getPassword(), null);
    }

    /**
     * Ajout d'un date pour les UPDATE
     * 
     * @param environment
     *            environment
     * @param date
     *            date
     * @return entity
     */
    protected <T> HttpEntity<T> getEntity(final Environment environment, final Date date) {
        // Passing a date adds If-Modified-Since, which the exchange methods use to ask only for
        // data changed since the last synchronization.
        return getEntity(environment.getUser().getMnemonic(), environment.getUser().getPassword(), date);
    }

    /**
     * Ajout d'un date pour les UPDATE
     * 
     * @param objetUpload
     *            envoyer au web service
     * @param environment
     *            environment
     * @return entity
     */
    protected <T> HttpEntity<T> getEntity(final T objetUpload, final Environment environment, final Date date) {
        return getEntity(objetUpload, environment.getUser().getMnemonic(), environment.getUser().getPassword(), date);
    }

    /**
     * Ajouter le header 'Content-Type: application/json' en mode basic Authentification
     * 
     * @param userName
     *            nom de l'utilisateur
     * @param password
     *            mot de passe
     * @return entity
     */
    protected <T> HttpEntity<T> getEntity(final String userName, final String password, final Date date) {
        // Overloads that take a username and password but no media types fall back to a single
        // JSON Accept type and a JSON Content-Type.
        return getEntity(userName, password, date, Arrays.asList(MediaType.APPLICATION_JSON), MediaType.APPLICATION_JSON, null);
    }

    protected <T> HttpEntity<T> getEntity(final String userName, final String password, final Date date, Map<String, String> extraHeaders) {
        return getEntity(userName, password, date, Arrays.asList(MediaType.APPLICATION_JSON), MediaType.APPLICATION_JSON, extraHeaders);
    }

    /**
     * Body-less builder at the end of the chain. Unlike the body builder below, it sets Accept and
     * Content-Type from its arguments without null checks, and its User-Agent carries versionCode
     * instead of versionName.
     */
    protected <T> HttpEntity<T> getEntity(final String userName, final String password, final Date date, List<MediaType> acceptedMediaTypes, final MediaType mediaType, Map<String, String> extraHeaders) {
        final HttpHeaders headers = new HttpHeaders();
        headers.setAccept(acceptedMediaTypes);
        headers.setContentType(mediaType);
        headers.add("Encoding", "UTF-8");
        // Credentials are user:password in Base64, and NO_WRAP keeps line breaks out of the
        // header. For user "user" and password "pw" the header is "Basic dXNlcjpwdw==". getBytes()
        // uses the platform default charset.
        byte[] encoded = Base64.encode(String.format("%s:%s", userName, password).getBytes(), Base64.NO_WRAP);
        headers.add("Authorization", String.format("Basic %s", new String(encoded)));
        if (date != null) {
            // Locale.ENGLISH keeps day and month names in English whatever the device locale. With
            // the GMT zone the value has the HTTP date shape: short weekday, two-digit day, short
            // month, four-digit year, 24-hour time, then GMT.
            final SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            headers.add("If-Modified-Since", sdf.format(date));
        }
        // User-Agent : libellé/versionCode (fabricant modèle; release; Scale/densité
        try {
            // User-Agent is label/versionCode followed by manufacturer and model, Android release
            // and the display's scaled density; set replaces any earlier value.
            headers.set(HttpHeaders.USER_AGENT, String.format("%s/%s (%s %s; %s; Scale/%s", mContext.getString(mContext.getApplicationInfo().labelRes), mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode, Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE,
                    mContext.getResources().getDisplayMetrics().scaledDensity));
        } catch (final PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the text "Version not found" takes the version's place
            // so the header is still sent.
            headers.set(HttpHeaders.USER_AGENT, String.format("%s/%s (%s %s; %s; Scale/%s", mContext.getString(mContext.getApplicationInfo().labelRes), "Version not found", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, mContext.getResources().getDisplayMetrics().scaledDensity));
        }
        // header spécifique RALDARIO
        try {
            // The app-version header carries versionName, with the same fallback text if the
            // lookup fails.
            headers.add("app-version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
        } catch (final PackageManager.NameNotFoundException e) {
            headers.add("app-version", "Version not found");
        }
        // Extra headers are added last with add, so a name already set, such as Encoding, gets a
        // second value instead of being replaced; a null map adds nothing.
        if (extraHeaders != null) {
            for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                headers.add(header.getKey(), header.getValue());
            }
        }
        // Entity holding headers only, with no body.
        return new HttpEntity<T>(headers);
    }

    /**
     * Ajouter le header 'Content-Type: application/json'
     * 
     * @param objetUpload
     *            envoyer au web service
     * @param environment
     *            environment
     * @return entity
     */
    protected <T> HttpEntity<T> getEntity(final T objetUpload, final Environment environment, final Date date, List<MediaType> acceptedMediaTypes, final MediaType mediaType) {
        return getEntity(objetUpload, environment.getUser().getMnemonic(), environment.getUser().getPassword(), date, acceptedMediaTypes, mediaType, null);
    }

    /**
     * Ajouter le header 'Content-Type: application/json'
     * 
     * @param objetUpload
     *            envoyer au web service
     * @param environment
     *            environment
     * @return entity
     */
    protected <T> HttpEntity<T> getEntity(final T objetUpload, final Environment environment, final Date date, List<MediaType> acceptedMediaTypes, final MediaType mediaType, Map<String, String> extraHeaders) {
        return getEntity(objetUpload, environment.getUser().getMnemonic(), environment.getUser().getPassword(), date, acceptedMediaTypes, mediaType, extraHeaders);
    }

    /**
     * Body builder at the end of the chain. A null acceptedMediaTypes or mediaType leaves Accept
     * or Content-Type unset. Otherwise it builds the same headers as the body-less builder, except
     * that its User-Agent uses versionName.
     */
    protected <T> HttpEntity<T> getEntity(final T objetUpload, final String userName, final String password, final Date date, List<MediaType> acceptedMediaTypes, final MediaType mediaType, final Map<String, String> extraHeaders) {
        final HttpHeaders headers = new HttpHeaders();
        if (acceptedMediaTypes != null) {
            headers.setAccept(acceptedMediaTypes);
        }
        if (mediaType != null) {
            headers.setContentType(mediaType);
        }
        headers.add("Encoding", "UTF-8");
        byte[] encoded = Base64.encode(String.format("%s:%s", userName, password).getBytes(), Base64.NO_WRAP);
        headers.add("Authorization", String.format("Basic %s", new String(encoded)));
        if (date != null) {
            final SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            headers.add("If-Modified-Since", sdf.format(date));
        }
        // User-Agent : libellé/versionName (fabricant modèle; release; Scale/densité
        try {
            headers.set(HttpHeaders.USER_AGENT, String.format("%s/%s (%s %s; %s; Scale/%s", mContext.getString(mContext.getApplicationInfo().labelRes), mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName, Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE,
                    mContext.getResources().getDisplayMetrics().scaledDensity));
        } catch (final PackageManager.NameNotFoundException e) {
            headers.set(HttpHeaders.USER_AGENT, String.format("%s/%s (%s %s; %s; Scale/%s", mContext.getString(mContext.getApplicationInfo().labelRes), "Version not found", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, mContext.getResources().getDisplayMetrics().scaledDensity));
        }
        // header spécifique RALDARIO
        try {
            headers.add("app-version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
        } catch (final PackageManager.NameNotFoundException e) {
            headers.add("app-version", "Version not found");
        }
        if (extraHeaders != null) {
            for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                headers.add(header.getKey(), header.getValue());
            }
        }
        return new HttpEntity<T>(objetUpload, headers);
    }

    /**
     * Ajouter le header 'Content-Type: application/json' en mode basic Authentification
     * 
     * @param userName
     *            nom de l'utilisateur
     * @param password
     *            mot de passe
     * @return entity
     */
    protected <T> HttpEntity<T> getEntity(final T objetUpload, final String userName, final String password, final Date date) {
        return getEntity(objetUpload, userName, password, date, Arrays.asList(MediaType.APPLICATION_JSON), MediaType.APPLICATION_JSON, null);
    }

    protected <T> HttpEntity<T> getEntity(final T objetUpload, final String userName, final String password, final Date date, final Map<String, String> extraHeaders) {
        return getEntity(objetUpload, userName, password, date, Arrays.asList(MediaType.APPLICATION_JSON), MediaType.APPLICATION_JSON, extraHeaders);
    }

    /**
     * Permet d'executer une méthode et d'intercepter les exception nécessaires
     * 
     * @param method
     *            méthode anonyme à intercepter
     * @throws DaoException
     *             toutes les
     */
    protected <T> T tryThis(final RestMethod<T> method) throws DaoException {
        // Runs the callback and turns selected HTTP status errors into typed exceptions;
        // exceptions other than HttpStatusCodeException pass through unchanged.
        try {
            return method.execute();
        } catch (final HttpStatusCodeException e) {
            // 403 Forbidden maps to LoginException, 410 Gone to UpdateException and 423
            // Destination Locked to ResetException, each wrapping the original exception.
            if (e.getStatusCode() == HttpStatus.FORBIDDEN) {
                throw new LoginException(e);
            } else if (e.getStatusCode() == HttpStatus.GONE) {
                throw new UpdateException(e);
            } else if (e.getStatusCode() == HttpStatus.DESTINATION_LOCKED) {
                throw new ResetException(e);
            } else {
                // Any other status, such as 404 or 500, is rethrown as the same
                // HttpStatusCodeException.
                throw e;
            }
        }
    }

    /**
     * Exchange
     * 
     * @param environment
     * @param method
     * @param path
     * @param urlVariable
     * @param beans
     * @throws DaoException
     */
    @SuppressWarnings("unchecked")
    public <T extends AbstractBeans> ListResponse<T> exchange(final Environment environment, final HttpMethod method, final String path, Map<String, Object> urlVariable, T beans) throws DaoException {
        // Sending a bean uses no If-Modified-Since and neither reads nor writes the
        // synchronization store.
        final HttpEntity<T> entity = getEntity(beans, environment);
        final String url = getUrl(environment, path);
        // getClazz supplies the generic type token so RestTemplate can deserialize
        // ListResponse<T>; urlVariable fills the {name} placeholders in the path.
        final ListResponse<T> response = (ListResponse<T>) getTemplate(environment).exchange(url, method, entity, getClazz(), urlVariable).getBody();
        // Every bean returned by the server is flagged as synchronized before the response is
        // handed back, so getBeans() must not be null here.
        for (T target : response.getBeans()) {
            target.setSync(true);
        }
        return response;
    }

    /**
     * Exchange
     * 
     * @param environment
     * @param method
     * @param path
     * @param beans
     * @throws DaoException
     */
    public <T extends AbstractBeans> ListResponse<T> exchange(final Environment environment, final HttpMethod method, final String path, T beans) throws DaoException {
        // Same exchange with no URL variables.
        return exchange(environment, method, path, new HashMap<String, Object>(), beans);
    }

    /**
     * Exchange
     * 
     * @param environment
     * @param method
     * @param path
     * @param urlVariable
     * @throws DaoException
     */
    @SuppressWarnings("unchecked")
    public <T extends AbstractBeans> ListResponse<T> exchange(final Environment environment, final HttpMethod method, final String path, Map<String, Object> urlVariable) throws DaoException {
        // Récupération de la précédent synchro
        final Synchronize synchronize = SynchronizeDaoImpl.find(mContext, environment, url(getUrl(environment, path), urlVariable));
        // The date stored under the base URL plus the expanded path becomes If-Modified-Since, so
        // the server can send only what changed; if that date is null the header is left out.
        final HttpEntity<T> entity = getEntity(environment, synchronize.getDate());
        final String url = getUrl(environment, path);
        final ListResponse<T> response = (ListResponse<T>) getTemplate(environment).exchange(url, method, entity, getClazz(), urlVariable).getBody();
        // The date is saved only when a body arrives and carries a last update date; otherwise the
        // previous date stays and is sent again on the next call.
        if ((response != null) && (response.getLastUpdateDate() != null)) {
            // Mise à jour de la date de synchro
            SynchronizeDaoImpl.synchronize(mContext, environment, synchronize, (response).getLastUpdateDate());
        }
        return response;
    }

    /**
     * Exchange
     * 
     * @param environment
     * @param method
     * @param path
     * @throws DaoException
     */
    public <T extends AbstractBeans> ListResponse<T> exchange(final Environment environment, final HttpMethod method, final String path) throws DaoException {
        // Synchronized read with no URL variables.
        return exchange(environment, method, path, new HashMap<String, Object>());
    }

    /**
     * Exchange avec un paging
     * 
     * @param environment
     * @param method
     * @param path
     * @param urlVariable
     * @param quantity
     * @param handler
     * @throws DaoException
     */
    @SuppressWarnings("unchecked")
    public <T extends AbstractBeans> void exchange(final Environment environment, final HttpMethod method, final String path, Map<String, Object> urlVariable, final int quantity, final LimitHandler<T> handler)
            throws DaoException {
        // Récupération de la précédent synchro
        urlVariable.put("position", 0);
        // Position and quantity are both 0 for the lookup, so one synchronization key covers every
        // page and page size. These puts change the caller's map, which afterwards holds the last
        // position and quantity.
        urlVariable.put("quantity", 0);
        // Unlike the unpaged exchange, the key is the expanded relative path without the base URL.
        Synchronize synchronize = SynchronizeDaoImpl.find(mContext, environment, url(path, urlVariable));
        Synchronize copy = null;
        try {
            // Pages are requested with the copy's date, taken before the run, so every page sends
            // the same If-Modified-Since.
            copy = (Synchronize) synchronize.clone();
        } catch (Exception e) {
            // Impossible
        }
        // position counts the items already requested; lastUpdateDate keeps the latest non-null
        // date seen across pages.
        int position = 0;
        Date lastUpdateDate = null;
        ListResponse<T> response;
        // With quantity 50 and a reported size of 120, requests go out at positions 0, 50 and 100.
        // After the third request position is 150, and 120 > 150 is false, so the loop stops. A
        // size of 0 still costs one request. Quantity must be positive for position to advance.
        do {
            urlVariable.put("position", position);
            urlVariable.put("quantity", quantity);
            final HttpEntity<T> entity = getEntity(environment, copy.getDate());
            final String url = getUrl(environment, path);
            response = (ListResponse<T>) getTemplate(environment).exchange(url, method, entity, getClazz(), urlVariable).getBody();
            // Each page goes to the handler as soon as it arrives; with a null handler the pages
            // are fetched but only their dates are used.
            if (handler != null) {
                // On appelle la call-back qui permet d'enregistrer la data
                handler.publish(response);
            }
            // A page without a date keeps the previous one, so the date saved is that of the last
            // page that reported one.
            if (response.getLastUpdateDate() != null) {
                lastUpdateDate = response.getLastUpdateDate();
            }
            // On incrémente la position
            position += quantity;
        } while (response.getSize() > position);
        // The new date is written once, after all pages, onto the original record. If any page
        // throws, nothing is saved and the next run starts again from the old date.
        if (lastUpdateDate != null) {
            // Mise à jour de la date de synchro
            SynchronizeDaoImpl.synchronize(mContext, environment, synchronize, lastUpdateDate);
        }
    }

    /**
     * Exchange avec un paging
     * 
     * @param environment
     * @param method
     * @param path
     * @param quantity
     * @param handler
     * @throws DaoException
     */
    public <T extends AbstractBeans> void exchange(final Environment environment, final HttpMethod method, final String path, final int quantity, final LimitHandler<T> handler) throws DaoException {
        // Paged exchange starting from a fresh, empty variable map.
        exchange(environment, method, path, new HashMap<String, Object>(), quantity, handler);
    }

    /**
     * The absolute URL is the RestManager base URL for the environment followed by path, with
     * template placeholders still unexpanded.
     */
    protected String getUrl(final Environment environment, final String path) throws DaoException {
        return RestManager.getInstance(mContext, environment).getUrl() + path;
    }

    /**
     * Expands placeholders: "biologyAnalysis/search/laboratory/{laboratoryId}" with laboratoryId 7
     * gives "biologyAnalysis/search/laboratory/7".
     */
    protected String url(final String path, Map<String, Object> urlVariable) {
        return new UriTemplate(path).expand(urlVariable).toString();
    }

    /**
     * RestTemplate obtained from RestManager for this context and environment; getInstance is
     * called again on each use.
     */
    protected RestTemplate getTemplate(final Environment environment) {
        return RestManager.getInstance(mContext, environment).getTemplate();
    }

    /**
     * Méthode intercepter les exceptions et autres problemes de connexions
     * 
     * @param <BEAN>
     */
    public interface RestMethod<BEAN> {
        /**
         * Body run by tryThis; it may throw DaoException.
         */
        BEAN execute() throws DaoException;
    }

    /**
     * Traitement de chaque page reçue lors d'un exchange avec paging
     * 
     * @param <BEAN>
     */
    public interface LimitHandler<BEAN extends AbstractBeans> {
        /**
         * Publish
         * 
         * @param bean
         *            bean
         * @throws DaoException
         */
        void publish(ListResponse<BEAN> bean) throws DaoException;
    }

    /**
     * Suit les redirections et retourne l'URL finale
     * 
     * @param address
     * @return
     */
    public URL redirect(final String address) throws DaoException {
        // Follows redirects by hand. Each hop opens a connection, reads Location without following
        // it, and moves to that address; the first response without Location ends the loop, and
        // its URL is returned.
        try {
            URL url = new URL(address);
            while (true) {
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                String newUrl;
                try {
                    // Automatic following is off so this hop's Location header stays visible;
                    // getHeaderField then sends the request.
                    con.setInstanceFollowRedirects(false);
                    newUrl = con.getHeaderField("Location");
                } finally {
                    // Disconnects each hop's connection in finally, even when reading the header
                    // fails.
                    con.disconnect();
                }
                if (newUrl == null) {
                    break;
                }
                url = new URL(newUrl);
            }
            return url;
        } catch (MalformedURLException e) {
            // Both a malformed address and an I/O failure are wrapped in DaoException.
            throw new DaoException(e);
        } catch (IOException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Retourne true si le status de la response correspond à une redirection
     * 
     * @param statusCode
     * @return
     */
    private boolean isRedirect(int statusCode) {
        // Inclusive 3xx range: 300 and 399 count as redirects, 400 does not.
        return (statusCode >= 300) && (statusCode <= 399);
    }

    /**
     * Récupérer le paramètre pour la déserialisation
     */
    protected abstract ParameterizedTypeReference getClazz();

}
