package com.calmelin.remotecontrol;

import android.os.AsyncTask;

import com.calmelin.utils.CommonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jsoup.nodes.Element;

/**
 * Fetches one page over HTTP off the main thread and passes a parsed score to the listener. Every
 * failure yields 0, so a real score of zero looks the same as a failure.
 */
public class PageFetcher {
    private String url;
    private FetchTask task;
    private ResultListener listener;

    public interface ResultListener {
        void onResult(int result);
    }

    public PageFetcher(String sUrl, ResultListener listener) {
        this.listener = listener;
        url = sUrl;
    }

    /**
     * Only the first call starts the task. Later calls do nothing, even after it finishes, so each
     * fetcher fetches at most once.
     */
    public void start() {
        if (task == null) {
            task = new FetchTask();
            // onPostExecute, and with it the listener, runs on the main thread.
            task.execute(url);
        }
    }

    private class FetchTask extends AsyncTask<String, Void, Integer> {
        protected Integer doInBackground(String... url) {
            return fetchScore(url);
        }

        /**
         * Called after the execution of asynchronous task, deliver the result of fetching and parsing
         * @param result parsed score result
         */
        protected void onPostExecute(Integer result) {
            deliverResult(result);
        }

        /**
         * Fetches score from the url provided
         * the number is shown in hex
         * @param url the url provided
         * @return the parsed score, or 0 on failure
         */
        protected Integer fetchScore(String... url) {
            int score = 0;
            InputStream in;
            BufferedReader reader = null;
            HttpURLConnection connection = null;

            try {
                URL tmpUrl = new URL(url[0]);

                connection = (HttpURLConnection) tmpUrl.openConnection();
                // A connect slower than 5000 ms throws, is caught below, and yields 0.
                connection.setConnectTimeout(5000);
                connection.setRequestMethod("GET");
                connection.connect();

                // Any status other than 200 leaves the score at 0.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    in = connection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(in));
                    StringBuffer data = new StringBuffer();
                    String line = "";
                    // readLine drops line breaks, so the lines are parsed joined without
                    // separators.
                    while ((line = reader.readLine()) != null) {
                        data.append(line);
                    }

                    score = parseScore(data.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return score;
        }

        /**
         * Call the listener to deliver the score result received
         * to the foreground thread
         * @param result the score result
         */
        protected void deliverResult(int result) {
            if (listener != null) {
                listener.onResult(result);
            }
        }

        /**
         * Parse the string to find the score
         * get the value of the "soft" attribute of the first link in the first paragraph
         * @param source the string source
         * @return the parsed score, or 0 if none is found
         */
        private int parseScore(String source) {
            String soft = null;
            // The loop stops after its first element. An exception thrown here is caught in
            // fetchScore and yields 0.
            for (Element p : org.jsoup.Jsoup.parse(source).getElementsByTag("p")) {
                soft = p.getElementsByTag("a").get(0).attr("soft");
                break;
            }
            // A missing or empty attribute gives 0 without attempting a parse.
            if (soft == null || soft.equals("")) {
                return 0;
            }
            else {
                try {
                    // If hexToInt throws, the result is 0, not an error.
                    return CommonUtils.hexToInt(soft);
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }
            }
        }
    }
}
