/*
 * Pairs a raw HTTP response with the JSON object parsed from its body, so callers can read status
 * and headers alongside the parsed data.
 */
package de.greenrobot.net;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class JsonHttpResponse {
    private final HttpResponse httpResponse;
    private final JSONObject jsonObject;

    public JsonHttpResponse(HttpResponse httpResponse, JSONObject jsonObject) {
        this.httpResponse = httpResponse;
        this.jsonObject = jsonObject;
    }

    public HttpResponse getHttpResponse() {
        return httpResponse;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }
}
