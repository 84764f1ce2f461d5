package se.norsaria.fotbollskampen.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Reusable REST client for the push registration.
 * Intercepts each request to see if the header has to be altered.
 * The address comes whole from the session server's config, so there is no root url.
 * Each method's return object is what type the request expects, must
 * always use 'exchange' and never 'getFor' or similar!
 */
public final class FKInterfacePush_ implements FKInterfacePush {

    /**
     * Set up in the constructor. A template passed to setRestTemplate replaces it and does not get
     * those converters or the header interceptor.
     */
    private RestTemplate restTemplate = new RestTemplate();
    private HashMap<String, String> availableHeaders = new HashMap<String, String>();

    /**
     * The JSON converter comes first, so a String body is written as a quoted JSON string. The
     * server interceptor unescapes it and strips the quotes again before it is sent.
     */
    public FKInterfacePush_(Context context) {
        this.restTemplate.getMessageConverters().clear();
        this.restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
        this.restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
        this.restTemplate.setInterceptors(new ArrayList());
        this.restTemplate.getInterceptors().add(HeadersRequestInterceptorServer_.getInstance_(context));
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
    public void registerGcimToken(String json, String url) {
        HttpEntity body = new HttpEntity(json);
        // The address itself is the template, as a {url} variable would be expanded into the
        // path. Void.class: the answer's body is not read.
        this.restTemplate.exchange(url, HttpMethod.POST, body, Void.class);
    }
}
