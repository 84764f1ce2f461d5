package se.norsaria.fotbollskampen.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Reusable REST client for the statistics JSON.
 * Intercepts each request to see if the header has to be altered.
 * The addresses come whole from the session server's config, so there is no root url.
 * Each method's return object is what type the request expects, must
 * always use 'exchange' and never 'getFor' or similar!
 */
public final class FKInterfacesJson_ implements FKInterfacesJson {

    /**
     * Set up in the constructor. A template passed to setRestTemplate replaces it and does not get
     * the converter or the header interceptor.
     */
    private RestTemplate restTemplate = new RestTemplate();
    private HashMap<String, String> availableHeaders = new HashMap<String, String>();

    /**
     * Only the String converter is kept, so a JSON answer is returned as text for the caller to
     * parse instead of being read by a JSON converter.
     */
    public FKInterfacesJson_(Context context) {
        this.restTemplate.getMessageConverters().clear();
        this.restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
        this.restTemplate.setInterceptors(new ArrayList());
        this.restTemplate.getInterceptors().add(HeadersRequestInterceptor_.getInstance_(context));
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
    public String getStatsJson(String url, int id) {
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("id", id);
        // The address itself is the template, as a {url} variable would be expanded into the
        // path. The id is appended to it with nothing in between.
        ResponseEntity<String> response = this.restTemplate.exchange(url.concat("{id}"),
                HttpMethod.GET, null, String.class, urlVariables);
        return response.getBody();
    }
}
