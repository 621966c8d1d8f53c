package fr.raldario.core.dao.rest.utils;

import android.content.Context;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import fr.raldario.core.dao.environment.Environment;

import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

/**
 * Singleton holding the REST configuration.<br/>
 * The role is to :<br/>
 * - create the {@link RestTemplate}<br/>
 * - build the url of the api<br/>
 *
 */
public class RestManager
{
    /**
     * Built on the first getInstance call. After that, the context and environment passed to
     * getInstance are ignored until init is called again.
     */
    private static RestManager instance;
    private final RestTemplate mTemplate;
    private String mUrl;

    /**
     * Get the instance of the RestManager.
     * A {@link Context} is needed.
     *
     * @param context application's context
     * @param environment application's environment
     * @return instance unique instance of {@link RestManager}
     */
    public static RestManager getInstance(Context context, Environment environment)
    {
        if (instance == null)
        {
            init(context, environment);
        }
        return instance;
    }

    /**
     * Call {@link RestManager#getInstance(android.content.Context, fr.raldario.core.dao.environment.Environment)} instead. Init the RestManager. If not call, {@link RestManager#getInstance(android.content.Context, fr.raldario.core.dao.environment.Environment)} will call automatically.
     *
     * @param context application's context
     * @param environment application's environment
     * @see RestManager#getInstance(android.content.Context, fr.raldario.core.dao.environment.Environment)
     */
    public static void init(Context context, Environment environment)
    {
        // Replaces any existing instance. Later getInstance calls return the new one, but
        // references to the old template keep the old settings.
        instance = new RestManager(context, environment);
    }

    private RestManager(Context context, Environment environment)
    {
        MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter();
        ObjectMapper mapper = new ObjectMapper();

        // on ignore les champs qui ne sont pas repris dans le bean
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // et les beans vides
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        converter.setObjectMapper(mapper);

        // The TLS factory enables TLSv1.2 on older Android versions and sets the connect and read
        // timeouts.
        TLSSimpleClientHttpRequestFactory requestFactory = new TLSSimpleClientHttpRequestFactory();
        mTemplate = new RestTemplate(requestFactory);

        // These converters are added after any the template already has. RestTemplate uses the
        // first converter that can handle a type, so an earlier one for the same type wins.
        mTemplate.getMessageConverters().add(converter);
        mTemplate.getMessageConverters().add(new ByteArrayHttpMessageConverter());
        mTemplate.getMessageConverters().add(new FormHttpMessageConverter());

        // DefaultResponseErrorHandler throws on 4xx and 5xx responses, so those arrive as
        // exceptions, not as return values.
        mTemplate.setErrorHandler(new DefaultResponseErrorHandler());

        // The environment URL is a format string that receives the client. For example, "X/%s/"
        // with client "c" gives "X/c/", trimmed to "X/c", and api "/api" then gives "X/c/api".
        mUrl = String.format(environment.getUrl(), environment.getClient());

        // Only one trailing slash is removed.
        if (mUrl.endsWith("/"))
        {
            mUrl = mUrl.substring(0, mUrl.length() - 1);
        }

        mUrl = mUrl + environment.getApi();
    }

    /**
     * return the {@link RestTemplate} instance, you can use to do your requests.
     *
     * @return mTemplate
     */
    public RestTemplate getTemplate()
    {
        return mTemplate;
    }

    /**
     * return the url, with the api part
     *
     * @return base url
     */
    public String getBaseUrl()
    {
        // Returns the same value as getUrl.
        return mUrl;
    }

    /**
     * return the url, with the api part
     *
     * @return the url
     */
    public String getUrl()
    {
        return mUrl;
    }
}
