// Stand-in for the HTTP library's request: a form-encoded POST to baseUrl + path, made off the
// main thread and answered on it. An I/O error or an error status (getInputStream throws) goes to
// onError.
package request;

import android.os.Handler;
import android.os.Looper;

import com.zhouyou.http.cache.model.CacheMode;
import com.zhouyou.http.exception.ApiException;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import callback.HttpCallback;

public class HttpRequest {

    private final String path;
    private String baseUrl;
    private final StringBuilder form = new StringBuilder();

    public HttpRequest(String path) {
        this.path = path;
    }

    public HttpRequest baseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public HttpRequest params(String key, String value) {
        try {
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8"))
                    .append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** Requests are never cached, so the mode changes nothing. */
    public HttpRequest cacheMode(CacheMode mode) {
        return this;
    }

    public void execute(final HttpCallback<String> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection =
                            (HttpURLConnection) new URL(new URL(baseUrl), path).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(form.toString().getBytes("UTF-8"));
                    }
                    final String result;
                    try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
                        result = in.useDelimiter("\\A").hasNext() ? in.next() : "";
                    }
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(new ApiException(e.getMessage(), e));
                        }
                    });
                }
            }
        }).start();
    }
}
