/*
 * Stand-in for the Facebook SDK's GraphResponse (com.facebook.GraphResponse): the answer of a
 * stand-in GraphRequest, holding its JSON body or an error message.
 */
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {

    private final JSONObject body;
    private final String error;

    GraphResponse(JSONObject body, String error) {
        this.body = body;
        this.error = error;
    }

    @Override
    public String toString() {
        return error != null ? "GraphResponse{error=" + error + "}" : "GraphResponse{" + body + "}";
    }
}
