package sk.talberel.messenger.api;

import org.json.JSONObject;

/**
 * Answer of one ApiClient request, called on the main thread. Callers implement requestSuccess;
 * the failure callbacks do nothing unless overridden.
 */
public abstract class ApiResponseHandler {

    /**
     * The server answered 2xx with a JSON object.
     *
     * @param endpoint the endpoint that was called, e.g. "get-stickers"
     * @param message  the answer's "message" field ("" when absent)
     * @param response the whole answer
     */
    public abstract void requestSuccess(String endpoint, String message, JSONObject response);

    /**
     * The server answered with a status outside 2xx, or with no JSON object.
     *
     * @param error the answer's "message" field, or its raw text
     */
    public void onFailure(int statusCode, String error) {
    }

    /**
     * The server could not be reached.
     */
    public void onNetworkError() {
    }
}
