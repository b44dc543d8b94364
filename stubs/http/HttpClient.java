// Stand-in for the HTTP library's client, over HttpURLConnection.
package http;

import android.app.Application;

import request.HttpRequest;

public class HttpClient {

    /** Nothing to set up: each request opens its own connection. */
    public static void init(Application application) {
    }

    public static HttpRequest post(String path) {
        return new HttpRequest(path);
    }
}
