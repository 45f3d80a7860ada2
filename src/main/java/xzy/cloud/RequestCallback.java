/*
 * Generic asynchronous result callback used by XCloudDevice's history and statistics requests.
 */
package xzy.cloud;

public interface RequestCallback<T> {
    void onComplete(T response);
    void onFailure(Throwable err);
}
