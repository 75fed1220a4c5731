/*
 * Performs one HTTPS request on an AsyncTask worker thread and reports it through HttpsCallback,
 * following the same flow as HttpRequest with TLS setup added. sendRequest builds a TLS SSLContext
 * whose trust manager and hostname verifier pass each check to the platform defaults and log it.
 * It installs both on the connection, applies the headers, writes a POST body, and passes a 200
 * response body or an error text to the listener. Headers are filled through addHeader before
 * execute; doInBackground takes the URL from the first parameter, and onPostExecute receives the
 * Boolean outcome.
 */
package com.calmelin.net.http;

import android.os.AsyncTask;
import android.util.Log;

import com.calmelin.net.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpsRequest extends AsyncTask {
    private static final boolean debug = Config.debug;
    public interface HttpsCallback {
        void onResult(boolean success, String result);
    }

    public HttpsCallback listener;
    public String method;
    public String body;
    public Map<String, String> headers;

    public HttpsRequest(String method, HttpsCallback listener) {
        // Rejecting null here lets sendRequest call method.equals on the value given at
        // construction.
        if (method == null) throw new InvalidParameterException("metho cannot be null");
        this.method = new String(method);
        this.listener = listener;
    }

    /**
     * Returns true only for HTTP 200; the listener, if set, is called on the worker thread with
     * the body or an error text.
     */
    protected Boolean sendRequest(String... params)
    {
        Boolean ret = false;
        HttpsURLConnection httpsURLConnection = null;
        try {
            // Certificate checks are delegated to the platform's default trust manager
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificates; the
            // cast below takes the first trust manager to be the X509 one.
            tmf.init((KeyStore) null);
            final X509TrustManager defaultTm = (X509TrustManager) tmf.getTrustManagers()[0];
            // Each callback logs and then forwards to defaultTm, so a CertificateException it
            // throws fails the handshake and ends in the catch below.
            TrustManager[] tm = {new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    if (debug) Log.d("HttpsRequest", "getAcceptedIssuers");
                    return defaultTm.getAcceptedIssuers();
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    if (debug) Log.d("HttpsRequest", "checkServerTrusted");
                    defaultTm.checkServerTrusted(chain, authType);
                }

                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    if (debug) Log.d("HttpsRequest", "checkClientTrusted");
                    defaultTm.checkClientTrusted(chain, authType);
                }
            }};
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tm, new SecureRandom());
            URL url = new URL(params[0]);
            httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setDoInput(true);
            httpsURLConnection.setDoOutput(true);
            // The factory is set on this connection only, so the process-wide default socket
            // factory is left unchanged.
            SSLSocketFactory ssf = sslContext.getSocketFactory();
            httpsURLConnection.setSSLSocketFactory(ssf);
            HostnameVerifier hv = new HostnameVerifier() {
                @Override
                public boolean verify(String hostName, SSLSession session) {
                    if (debug) Log.d("HttpsRequest", "verify, hostName:" + hostName);

                    // Because this delegates to the default verifier, a certificate that doesn't
                    // match hostName still fails verification.
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, session);
                }
            };
            httpsURLConnection.setHostnameVerifier(hv);
            if (method != null)
                httpsURLConnection.setRequestMethod(method);
            if (headers != null)
            {
                for (Map.Entry entry : headers.entrySet()) {
                    // Config.debug is always true, so every header name is written to logcat.
                    if (debug) Log.d("HttpsRequest", "head, " + (String) entry.getKey());
                    httpsURLConnection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());

                }
            }
            if (debug) Log.d("HttpsRequest", "method:" + method);

            assert method != null;
            // As in HttpRequest, Content-Length is set before getOutputStream, since properties
            // cannot change once the connection opens; the length counts bytes, not characters.
            if (method.equals("POST") && this.body != null)
            {
                byte[] bodyBytes = this.body.getBytes();
                if (debug) Log.d("HttpsRequest", "body length:" + bodyBytes.length);
                httpsURLConnection.setRequestProperty("Content-Length", String.valueOf(bodyBytes.length));
                OutputStream outputStream = httpsURLConnection.getOutputStream();
                outputStream.write(bodyBytes, 0, bodyBytes.length);
            }
            httpsURLConnection.connect();
            int errorcode = httpsURLConnection.getResponseCode();
            if (errorcode == HttpURLConnection.HTTP_OK)
            {
                if (listener != null) {
                    // Lines are joined without their line breaks, and the reader is closed before
                    // the listener runs.
                    BufferedReader inputbuffer = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                    StringBuffer buffer = new StringBuffer();
                    String thisLine = "";
                    while ((thisLine = inputbuffer.readLine()) != null)
                        buffer.append(thisLine);
                    inputbuffer.close();
                    if (debug) Log.d("HttpsRequest", "https connec, length:" + buffer.length());
                    listener.onResult(true, buffer.toString());
                }
                ret = true;
            }
            else
            {
                if (debug) Log.d("HttpsRequest", "https connec failed:" + httpsURLConnection.getResponseCode() + ",msg:" + httpsURLConnection.getResponseMessage());
                // For example, a 503 reply gives "https errorcode: 503, message: Service
                // Unavailable".
                if (listener != null) listener.onResult(false, "https errorcode: " + httpsURLConnection.getResponseCode() + ", message: " + httpsURLConnection.getResponseMessage());
            }
            httpsURLConnection.disconnect();
        }catch (Exception e) {
            e.printStackTrace();
            if (httpsURLConnection != null)
                httpsURLConnection.disconnect();
            // The connection is also disconnected on this exception path.
            if (listener != null) listener.onResult(false, "https error:unknown");
        }
        return ret;
    }

    protected void handleResult(Boolean result) {
        // AsyncTask's own onPostExecute has an empty body, so this call only keeps the superclass
        // hook.
        super.onPostExecute(result);
        if (getStatus() != Status.RUNNING) {
            cancel(true);
        }
    }

    /**
     * Creates the map on first use, and a repeated name replaces the earlier value; headers must
     * be added before execute, since sendRequest reads the map on the worker thread.
     */
    public void addHeader(String type, String value) {
        if (headers == null)
            headers = new HashMap<String, String>();
        headers.put(type, value);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The cast needs the execute arguments to be passed as a String[] whose first element is
        // the URL.
        return sendRequest((String[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        handleResult((Boolean) o);
    }
}
