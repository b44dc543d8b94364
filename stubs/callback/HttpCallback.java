// Stand-in for the HTTP library's callback; both methods run on the main thread.
package callback;

import com.zhouyou.http.exception.ApiException;

public interface HttpCallback<T> {
    void onError(ApiException e);

    void onSuccess(T result);
}
