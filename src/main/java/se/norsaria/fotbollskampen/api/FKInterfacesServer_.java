package se.norsaria.fotbollskampen.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

import se.norsaria.fotbollskampen.BuildConfig;
import se.norsaria.fotbollskampen.Objects.Comment;
import se.norsaria.fotbollskampen.Objects.Config;
import se.norsaria.fotbollskampen.Objects.FkUrl;
import se.norsaria.fotbollskampen.Objects.Session;
import se.norsaria.fotbollskampen.Objects.Settings;

/**
 * Reusable REST client for the game session server.
 * Intercepts each request to see if the header has to be altered.
 * The RestTemplate expects a JSON-string to be sent with each POST/PUT.
 * Each method's return object is what type the request expects, must
 * always use 'exchange' and never 'getFor' or similar!
 */
public final class FKInterfacesServer_ implements FKInterfacesServer {
    /**
     * Set up in the constructor. A template passed to setRestTemplate replaces it and does not get
     * those converters or the header interceptor.
     */
    private RestTemplate restTemplate = new RestTemplate();
    private HashMap<String, String> availableHeaders = new HashMap<String, String>();
    private String rootUrl = BuildConfig.serverUrl;

    /**
     * clear() drops RestTemplate's default converters, so only the JSON and String converters
     * listed here read and write bodies. For each type, the first converter in list order that
     * accepts it is used.
     */
    public FKInterfacesServer_(Context context) {
        this.restTemplate.getMessageConverters().clear();
        this.restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
        this.restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
        // A fresh list is set first, so after the add below the header interceptor is the only
        // one.
        this.restTemplate.setInterceptors(new ArrayList());
        this.restTemplate.getInterceptors().add(HeadersRequestInterceptor_.getInstance_(context));
    }

    public RestTemplate getRestTemplate() {
        return this.restTemplate;
    }

    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    /**
     * Reads this client's own map only. A name never set gives null.
     */
    public String getHeader(String name) {
        return this.availableHeaders.get(name);
    }

    public void setHeader(String name, String value) {
        this.availableHeaders.put(name, value);
    }

    @Override
    public ArrayList<Session> getSessions() {
        // With the default error handler, a 4xx or 5xx status throws, so every method here returns
        // only on success. The anonymous ParameterizedTypeReference keeps the element type so
        // Jackson builds Session objects, which ArrayList.class alone cannot do.
        ResponseEntity<ArrayList<Session>> response = this.restTemplate.exchange(this.rootUrl.concat("games/"),
               HttpMethod.GET, (HttpEntity) null, new ParameterizedTypeReference
               <ArrayList<Session>>() {
        });
        return response.getBody();
    }

    @Override
    public Session getSessionsId(String id) {
        HashMap urlVariables = new HashMap();
        urlVariables.put("id", id);
        // Each {name} in the path is filled from urlVariables by key, so the key must match the
        // placeholder exactly.
        ResponseEntity response = this.restTemplate.exchange(this.rootUrl.concat("games/{id}/"), HttpMethod.GET,
                (HttpEntity)null, Session.class, urlVariables);
        return (Session)response.getBody();
    }

    @Override
    public ArrayList<Comment> getComments(String gameid) {
        HashMap urlVariables = new HashMap();
        urlVariables.put("gameid", gameid);
        ResponseEntity response = this.restTemplate.exchange(this.rootUrl.concat("comments/{gameid}/"),
                HttpMethod.GET, (HttpEntity)null, new ParameterizedTypeReference<ArrayList<Comment>>() {
        }, urlVariables);
        return (ArrayList)response.getBody();
    }

    @Override
    public Session getSessionFromUrl(String url) {
        HashMap urlVariables = new HashMap();
        urlVariables.put("url", url);
        // The whole url value is expanded into the path directly under rootUrl, and a trailing
        // slash is appended.
        ResponseEntity response = this.restTemplate.exchange(this.rootUrl.concat("{url}/"), HttpMethod.GET,
                (HttpEntity)null, Session.class, urlVariables);
        return (Session)response.getBody();
    }

    @Override
    public ArrayList<Session> getSessionResults() {
        ResponseEntity response = this.restTemplate.exchange(this.rootUrl.concat("results/"),
                HttpMethod.GET, (HttpEntity)null, new ParameterizedTypeReference<ArrayList<Session>>() {
        });
        return (ArrayList)response.getBody();
    }

    @Override
    public Session getSessionResultsFromId(String id) {
        HashMap urlVariables = new HashMap();
        urlVariables.put("sessionId", id);
        ResponseEntity response = this.restTemplate.exchange(this.rootUrl.concat("results/{sessionId}/"),
                HttpMethod.GET, (HttpEntity)null, Session.class, urlVariables);
        return (Session)response.getBody();
    }

    @Override
    public Config getConfig() {
        ResponseEntity response = this.restTemplate.exchange(this.rootUrl.concat("config/"),
                HttpMethod.GET, (HttpEntity)null, Config.class);

        return (Config)response.getBody();
    }

    @Override
    public Settings getSettings() {
        ResponseEntity response = this.restTemplate.exchange(this.rootUrl.concat("settings/"),
                HttpMethod.GET, (HttpEntity)null, Settings.class);
        return (Settings)response.getBody();
    }

    @Override
    public ResponseEntity<Session> randomOpponent(String matchData) {
        // matchData is sent as the raw body string. Nothing here serializes it, so it must already
        // be JSON.
        HttpEntity body = new HttpEntity(matchData);
        // exchange returns a ResponseEntity, which extends HttpEntity. That lets it reuse this
        // variable and be cast back on return.
        body = this.restTemplate.exchange(this.rootUrl.concat("games/random/"), HttpMethod.POST, body, Session.class);
        return (ResponseEntity<Session>) body;
    }

    @Override
    public ResponseEntity<String> postGuesses(String game_id, String json) {
        HttpEntity body = new HttpEntity(json);
        HashMap urlVariables = new HashMap();
        urlVariables.put("game_id", game_id);
        body = this.restTemplate.exchange(this.rootUrl.concat("games/{game_id}/guesses/"), HttpMethod.POST, body, String.class, urlVariables);
        return (ResponseEntity<String>) body;
    }

    @Override
    public ResponseEntity<String> challengePlayer(String data) {
        HttpEntity body = new HttpEntity(data);
        body = this.restTemplate.exchange(this.rootUrl.concat("games/challenge/"), HttpMethod.POST, body, String.class);
        return (ResponseEntity<String>) body;
    }

    @Override
    public Session respondToChallenge(String sessionId, String answer, String matchData) {
        HttpEntity body = new HttpEntity(matchData);
        HashMap urlVariables = new HashMap();
        urlVariables.put("sessionId", sessionId);
        urlVariables.put("answer", answer);
        ResponseEntity response = this.restTemplate.exchange(this.rootUrl.concat("games/{sessionId}/{answer}/"),
                HttpMethod.POST, body, Session.class, urlVariables);
        return (Session)response.getBody();
    }

    @Override
    public ResponseEntity<String> walkOver(String id) {
        LinkedMultiValueMap parameters = new LinkedMultiValueMap();
        // An empty map is sent as the body instead of no body. Only the id in the path carries
        // data.
        HttpEntity body = new HttpEntity(parameters);
        HashMap map = new HashMap();
        map.put("id", id);
        body = this.restTemplate.exchange(this.rootUrl.concat("games/{id}/walkover/"),
                HttpMethod.POST, body, String.class, map);
        return (ResponseEntity<String>) body;
    }

    @Override
    public ResponseEntity<String> deleteChallenge(String sessionId) {
        LinkedMultiValueMap parameters = new LinkedMultiValueMap();
        HttpEntity body = new HttpEntity(parameters);
        HashMap map = new HashMap();
        map.put("sessionId", sessionId);
        body = this.restTemplate.exchange(this.rootUrl.concat("games/{sessionId}/walkover/"),
                HttpMethod.POST, body, String.class, map);
        return (ResponseEntity<String>) body;
    }

    @Override
    public ResponseEntity<String> deleteOldSessions() {
        HttpEntity body = null;
        // DELETE with no body on the same results/ path that getSessionResults reads.
        body = this.restTemplate.exchange(this.rootUrl.concat("results/"), HttpMethod.DELETE, body, String.class);
        return (ResponseEntity<String>) body;
    }

    @Override
    public ResponseEntity<Comment> addComment(String comment, String gameid) {
        HttpEntity body = new HttpEntity(comment);
        HashMap urlVariables = new HashMap();
        urlVariables.put("gameid", gameid);
        // Same comments/{gameid}/ path as getComments, but posted to instead of read. The reply is
        // parsed into a single Comment.
        body = this.restTemplate.exchange(this.rootUrl.concat("comments/{gameid}/"), HttpMethod.POST, body, Comment.class, urlVariables);
        return (ResponseEntity<Comment>) body;
    }

    @Override
    public FkUrl endSession(String game_id) {
        LinkedMultiValueMap parameters = new LinkedMultiValueMap();
        HttpEntity body = new HttpEntity(parameters);
        HashMap map = new HashMap();
        map.put("game_id", game_id);
        // Same empty-map body as walkOver. The reply is parsed into an FkUrl.
        ResponseEntity response = this.restTemplate.exchange(this.rootUrl.concat("games/{game_id}/finish/"),
                HttpMethod.POST, body, FkUrl.class, map);
        return (FkUrl)response.getBody();
    }

    @Override
    public String setSettings(String data) {
        HttpEntity body = new HttpEntity(data);
        // Only the body text is returned, so the caller cannot see the status.
        ResponseEntity response = this.restTemplate.exchange(this.rootUrl.concat("settings/"), HttpMethod.POST, body, String.class);
        return (String)response.getBody();
    }

}
