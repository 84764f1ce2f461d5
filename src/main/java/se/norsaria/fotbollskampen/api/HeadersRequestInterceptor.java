/*
 * Adjusts every outgoing request before it is sent. It attaches FKApplication.TOKEN as the
 * Authorization header when that token is non-empty, forces a JSON content type and adds the app
 * version header. It then logs the header names and URI and hands the request to the next step in
 * the chain.
 */
package se.norsaria.fotbollskampen.api;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;

import org.springframework.http.HttpRequest;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

import se.norsaria.fotbollskampen.BuildConfig;
import se.norsaria.fotbollskampen.FKApplication;

public class HeadersRequestInterceptor implements ClientHttpRequestInterceptor {
    Context context;

    public HeadersRequestInterceptor(Context con) {
        context = con;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        // An empty token skips the header entirely, so requests made before a token is stored go
        // out without Authorization.
        if(!FKApplication.TOKEN.isEmpty()) {
            try {
                request.getHeaders().add("Authorization", FKApplication.TOKEN);
                Log.e("", "Authorization header added");
            } catch(Exception e) {
                e.printStackTrace();
            }
            Log.d("", "Token är satt");
        }

        // Any content type other than the APPLICATION_JSON constant instance, including none at
        // all, is overwritten with application/json and UTF-8.
        if(request.getHeaders().getContentType() != MediaType.APPLICATION_JSON){
            Charset charset;
            if(request.getHeaders().getContentType() == null){
                charset = Charset.defaultCharset();
            }else{
                charset = request.getHeaders().getContentType().getCharset();
            }

            MediaType myContentType = new MediaType("application", "json", Charset.forName("UTF-8"));
            request.getHeaders().setContentType(myContentType);
        }

        // only the size is logged, the body may hold credentials
        Log.e("", "body length: " + body.length);

        // add appends rather than replaces, so any existing version header value gets this one
        // added alongside it.
        request.getHeaders().add("X-ANDROID-VERSION", BuildConfig.VERSION_NAME);
        Log.e("", "headers: " + request.getHeaders().keySet().toString());
        Log.e("api", "URI: " + request.getURI().toString());
        // The body array is passed on unchanged, and only the headers are altered here.
        return execution.execute(request, body);
    }

}
