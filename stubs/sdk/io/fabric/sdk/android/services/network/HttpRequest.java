/*
 * Stand-in for Fabric's HttpRequest (io.fabric.sdk.android.services.network.HttpRequest). The app
 * makes no request through it; it only catches its unchecked HttpRequestException, which wraps
 * an IOException.
 */
package io.fabric.sdk.android.services.network;

import java.io.IOException;

public final class HttpRequest {

    private HttpRequest() {
    }

    public static class HttpRequestException extends RuntimeException {

        public HttpRequestException(IOException cause) {
            super(cause);
        }

        @Override
        public IOException getCause() {
            return (IOException) super.getCause();
        }
    }
}
