/*
 * Request factory that RestManager hands to its RestTemplate. It runs before each connection is
 * used: on HTTPS connections below KitKat Watch it swaps in TLSSocketFactory, and on every
 * connection it sets fixed timeouts.
 */
package fr.raldario.core.dao.rest.utils;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

/**
 * Forcing the {@link org.springframework.web.client.RestTemplate} to used the tls protocol.
 *
 */
public class TLSSimpleClientHttpRequestFactory extends SimpleClientHttpRequestFactory
{
    @Override
    protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException
    {
        super.prepareConnection(connection, httpMethod);
        // Only pre-API-20 devices and only HTTPS connections get the TLS factory; plain HTTP is
        // left as is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && connection instanceof HttpsURLConnection)
        {
            try
            {
                ((HttpsURLConnection) connection).setSSLSocketFactory(new TLSSocketFactory());
                // Also replaces the process-wide default, so HttpsURLConnections opened elsewhere
                // use a TLSv1.2-only factory too; a fresh factory is built on every call.
                HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
            } catch (KeyManagementException | NoSuchAlgorithmException e)
            {
                // On failure the connection keeps its platform socket factory and the request
                // still goes ahead.
                Log.w("TLSSimpleClientHttpRequestFactory", "TLS socket factory unavailable, using default protocols", e);
            }
        }
        // 10 s to connect and 30 s between reads, in milliseconds, on all API levels.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
    }
}
