package se.norsaria.fotbollskampen.api;

import org.springframework.web.client.RestTemplate;

/**
 * Registers the device's push key at the push registration address in the session server's
 * config.
 */
public interface FKInterfacePush {

    RestTemplate getRestTemplate();

    /**
     * Posts json to url. A 4xx or 5xx answer throws.
     */
    void registerGcimToken(String json, String url);
}
