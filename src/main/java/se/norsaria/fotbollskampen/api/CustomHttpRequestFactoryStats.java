package se.norsaria.fotbollskampen.api;

import android.content.Context;

import javax.net.ssl.HostnameVerifier;

import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

/**
 * Request factory for the session server and push clients. Same HttpClient setup as
 * CustomHttpRequestFactory, so it can send PATCH and checks HTTPS host names with the verifier.
 */
public class CustomHttpRequestFactoryStats extends HttpComponentsClientHttpRequestFactory {

    public CustomHttpRequestFactoryStats(HostnameVerifier verifier, Context context) {
        super(CustomHttpRequestFactory.createHttpClient(verifier));
    }
}
