/*
 * Runs one HTTP request on an AsyncTask worker thread and reports the outcome through an
 * HttpCallback. The caller sets method and, if needed, headers and body, then executes the task
 * with the URL as the first parameter. doInBackground hands the URL to sendRequest, which applies
 * the headers, writes the body for POST, reads a 200 response and calls the listener, all on the
 * worker thread. onPostExecute then receives sendRequest's Boolean result on the main thread.
 */
package com.calmelin.net.http;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public class HttpRequest extends AsyncTask {
    public interface HttpCallback
    {
        /**
         * success is true only for HTTP 200, where result is the response body; otherwise result
         * is an error text.
         */
        void onResult(boolean success, String result);
    }

    public HttpCallback listener;
    public String method;
    public String body;
    public Map<String, String> headers;

    public HttpRequest(String method, HttpCallback listener)
    {
        // A null method makes this copy throw, so the task must be given a method when it is
        // built.
        this.method = new String(method);
        this.listener = listener;
    }
    /**
     * Returns true only when the server answers 200; each outcome, including an exception, is also
     * reported to the listener if one is set, from the worker thread.
     */
    protected Boolean sendRequest(String ... params)
    {
        Boolean ret = false;
        HttpURLConnection httpUrlConnection = null;
        try
        {
            URL url = new URL(params[0]);
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setDoOutput(true);
            if (method != null)
                httpUrlConnection.setRequestMethod(method);
            if (headers != null)
            {
                Iterator iterator = headers.entrySet().iterator();
                while(iterator.hasNext())
                {
                    Map.Entry item = (Map.Entry) iterator.next();
                    httpUrlConnection.setRequestProperty((String) item.getKey(), (String) item.getValue());
                }
            }
            assert method != null;
            // Content-Length is set before getOutputStream because request properties can no
            // longer change once the connection opens; it counts bytes in the default charset, so
            // "é" counts as 2 in UTF-8.
            if (method.equals("POST") && body != null)
            {
                byte[] bodyBytes = body.getBytes();
                httpUrlConnection.setRequestProperty("Content-Length", String.valueOf(bodyBytes.length));
                OutputStream outputStream = httpUrlConnection.getOutputStream();
                outputStream.write(bodyBytes, 0, bodyBytes.length);
            }
            httpUrlConnection.connect();
            int errorcode = httpUrlConnection.getResponseCode();
            if (errorcode == HttpURLConnection.HTTP_OK)
            {
                if (listener != null)
                {
                    // Lines are appended without their line breaks, so a body of "a", newline, "b"
                    // reaches the listener as "ab".
                    BufferedReader inputbuffer = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));
                    StringBuffer buffer = new StringBuffer();
                    String thisLine = "";
                    while ((thisLine = inputbuffer.readLine()) != null) buffer.append(thisLine);
                    listener.onResult(true, buffer.toString());
                    inputbuffer.close();
                }
                ret = true;
            }
            else
            {
                // For example, a 404 reply gives "code:404,messageNot Found".
                if (listener != null) listener.onResult(false, "code:" + httpUrlConnection.getResponseCode() + ",message" + httpUrlConnection.getResponseMessage());
            }
            httpUrlConnection.disconnect();
        }catch (Exception e)
        {
            e.printStackTrace();
            if (httpUrlConnection != null) httpUrlConnection.disconnect();
            if (listener != null) listener.onResult(false, "unknow error");

        }
        return ret;
    }

    /**
     * The result is not used here, because the listener has already been called from the worker
     * thread.
     */
    protected void handleResult(Boolean result)
    {
        if (getStatus() != Status.RUNNING)
        {
            cancel(true);
        }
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
