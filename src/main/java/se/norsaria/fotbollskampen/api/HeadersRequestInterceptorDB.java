/*
 * Request interceptor that tags each request with the app version header and logs the headers and
 * URI before passing the request on. Unlike HeadersRequestInterceptor, it adds no Authorization
 * header and leaves the content type alone.
 */
package se.norsaria.fotbollskampen.api;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

import se.norsaria.fotbollskampen.BuildConfig;

public class HeadersRequestInterceptorDB implements ClientHttpRequestInterceptor {
    Context context;

    public HeadersRequestInterceptorDB(Context con) {
        context = con;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        // Uses add, so an existing X-ANDROID-VERSION value gets this one appended.
        request.getHeaders().add("X-ANDROID-VERSION", BuildConfig.VERSION_NAME);
        Log.e("", "headers DB: " + request.getHeaders().toString());
        Log.e("api", "URI: " + request.getURI().toString());
        return execution.execute(request, body);
    }
}
