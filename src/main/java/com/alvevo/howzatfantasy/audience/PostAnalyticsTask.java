package com.alvevo.howzatfantasy.audience;

import android.os.AsyncTask;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs a JSON body with a cookie off the main thread, then reports on the main thread:
 * onSuccess for a 2xx answer, onFailure with the response code otherwise (null when none came).
 * Parameters: url, json, cookie.
 */
public class PostAnalyticsTask extends AsyncTask<String, Void, Integer> {
    public interface AnalyticsCallback {
        void onSuccess();

        void onFailure(Integer responseCode);
    }

    private final AnalyticsCallback callback;

    public PostAnalyticsTask(AnalyticsCallback callback) {
        this.callback = callback;
    }

    /**
     * The parameters are read by position: url, json, cookie. Fewer than three strings, a
     * malformed URL or any I/O failure all end in the catch, which makes the result null.
     */
    @Override
    protected Integer doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Cookie", params[2]);
            // Closing the stream before asking for the response code means the whole body has been
            // sent when the code is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params[1].getBytes(StandardCharsets.UTF_8));
            }
            // HttpURLConnection gives -1 when the answer is not valid HTTP, and that goes to
            // onFailure as -1, not null.
            return connection.getResponseCode();
        } catch (Exception e) {
            Log.e("PostAnalyticsTask", "POST failed", e);
            return null;
        } finally {
            if (connection != null) {
                // This runs after the response code is taken, so disconnecting does not lose the
                // result.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Integer responseCode) {
        // The null check must come first, because unboxing a null Integer would throw.
        if (responseCode != null && responseCode >= 200 && responseCode < 300) {
            callback.onSuccess();
        } else {
            callback.onFailure(responseCode);
        }
    }
}
