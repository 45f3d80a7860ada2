/*
 * Completion callback carrying a history response or the error that ended the request.
 */
package xzy.cloud;

public interface HistoryRequestCallback {
    void onComplete(HistoryResponse historyResponse);
    void onFailure(Throwable err);
}
