package se.norsaria.fotbollskampen.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Reusable REST client for the database downloads.
 * Intercepts each request to see if the header has to be altered.
 * The addresses come whole from the session server's config, so there is no root url.
 * Each method's return object is what type the request expects, must
 * always use 'exchange' and never 'getFor' or similar!
 */
public final class FKInterfaceDatabases_ implements FKInterfaceDatabases {

    /**
     * Set up in the constructor. A template passed to setRestTemplate replaces it and does not get
     * the converter or the header interceptor.
     */
    private RestTemplate restTemplate = new RestTemplate();
    private HashMap<String, String> availableHeaders = new HashMap<String, String>();

    /**
     * The files are read as raw bytes, so only the byte array converter is kept.
     */
    public FKInterfaceDatabases_(Context context) {
        this.restTemplate.getMessageConverters().clear();
        this.restTemplate.getMessageConverters().add(new ByteArrayHttpMessageConverter());
        this.restTemplate.setInterceptors(new ArrayList());
        this.restTemplate.getInterceptors().add(HeadersRequestInterceptorDB_.getInstance_(context));
    }

    public RestTemplate getRestTemplate() {
        return this.restTemplate;
    }

    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    public String getHeader(String name) {
        return this.availableHeaders.get(name);
    }

    public void setHeader(String name, String value) {
        this.availableHeaders.put(name, value);
    }

    @Override
    public ResponseEntity<byte[]> downloadDatabase(String url) {
        // The address itself is the template, as a {url} variable would be expanded into the
        // path. The If-None-Match value last given to setHeader goes out with the request. A 304
        // answer is no error here: it comes back with its status and a null body.
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("If-None-Match", this.availableHeaders.get("If-None-Match"));
        HttpEntity requestEntity = new HttpEntity(httpHeaders);
        return this.restTemplate.exchange(url,
                HttpMethod.GET, requestEntity, byte[].class);
    }

    @Override
    public ResponseEntity<byte[]> downloadLeaderBoard(String url) {
        // Same request as downloadDatabase, for the leaderboard file.
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("If-None-Match", this.availableHeaders.get("If-None-Match"));
        HttpEntity requestEntity = new HttpEntity(httpHeaders);
        return this.restTemplate.exchange(url,
                HttpMethod.GET, requestEntity, byte[].class);
    }
}
