/*
 * Implements the session-server client with one RestTemplate whose converters and interceptor are
 * set once in the constructor. Each call appends a relative path to BuildConfig.serverUrl and
 * fills its {placeholders} from a HashMap. Every call goes through exchange, so one pattern covers
 * GET, POST and DELETE as well as generic list types. GET calls pass a null entity, and POST calls
 * wrap either a caller-built string or an empty map when the path id is all the server needs.
 * RestTemplate's default error handler throws on 4xx and 5xx replies, so callers see exceptions
 * rather than error bodies unless that handler is replaced.
 */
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
     * Shared by every method; swapping it through setRestTemplate drops the converter and
     * interceptor setup made in the constructor unless the new template carries its own.
     */
    private RestTemplate restTemplate = new RestTemplate();
    /**
     * Read and written only by getHeader and setHeader in this class.
     */
    private HashMap<String, String> availableHeaders = new HashMap<String, String>();
    /**
     * Paths are appended with concat and no separator is added, so getSessions requests exactly
     * this root followed by games/.
     */
    private String rootUrl = BuildConfig.serverUrl;

    public FKInterfacesServer_(Context context) {
        // Replaces the default converter list with Jackson first and a plain String converter
        // second; RestTemplate tries converters in list order when writing request bodies and
        // reading responses.
        this.restTemplate.getMessageConverters().clear();
        this.restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
        this.restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
        // A fresh list that holds only the header interceptor, so every request from this template
        // passes through it before being sent.
        this.restTemplate.setInterceptors(new ArrayList());
        this.restTemplate.getInterceptors().add(HeadersRequestInterceptor_.getInstance_(context));
    }

    public RestTemplate getRestTemplate() {
        // Hands out the live template, so changes the caller makes to it affect every later call
        // on this client.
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
    public ArrayList<Session> getSessions() {
        // The anonymous ParameterizedTypeReference subclass keeps the ArrayList<Session> type at
        // runtime, so Jackson builds Session objects instead of generic maps.
        ResponseEntity<ArrayList<Session>> response = this.restTemplate.exchange(this.rootUrl.concat("games/"),
               HttpMethod.GET, null, new ParameterizedTypeReference
               <ArrayList<Session>>() {
        });
        return response.getBody();
    }

    @Override
    public Session getSessionsId(String id) {
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        // The key must match the {id} placeholder; with id 42 the request goes to the root
        // followed by games/42/.
        urlVariables.put("id", id);
        ResponseEntity<Session> response = this.restTemplate.exchange(this.rootUrl.concat("games/{id}/"), HttpMethod.GET,
                null, Session.class, urlVariables);
        return response.getBody();
    }

    @Override
    public ArrayList<Comment> getComments(String gameid) {
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("gameid", gameid);
        ResponseEntity<ArrayList<Comment>> response = this.restTemplate.exchange(this.rootUrl.concat("comments/{gameid}/"),
                HttpMethod.GET, null, new ParameterizedTypeReference<ArrayList<Comment>>() {
        }, urlVariables);
        return response.getBody();
    }

    @Override
    public Session getSessionFromUrl(String url) {
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        // The whole url string fills the single {url} placeholder, so the request goes to the root
        // followed by that value and a trailing slash.
        urlVariables.put("url", url);
        ResponseEntity<Session> response = this.restTemplate.exchange(this.rootUrl.concat("{url}/"), HttpMethod.GET,
                null, Session.class, urlVariables);
        return response.getBody();
    }

    @Override
    public ArrayList<Session> getSessionResults() {
        // Same list decoding as getSessions, but read from results/, the path that
        // deleteOldSessions sends DELETE to.
        ResponseEntity<ArrayList<Session>> response = this.restTemplate.exchange(this.rootUrl.concat("results/"),
                HttpMethod.GET, null, new ParameterizedTypeReference<ArrayList<Session>>() {
        });
        return response.getBody();
    }

    @Override
    public Session getSessionResultsFromId(String id) {
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("sessionId", id);
        ResponseEntity<Session> response = this.restTemplate.exchange(this.rootUrl.concat("results/{sessionId}/"),
                HttpMethod.GET, null, Session.class, urlVariables);
        return response.getBody();
    }

    @Override
    public Config getConfig() {
        ResponseEntity<Config> response = this.restTemplate.exchange(this.rootUrl.concat("config/"),
                HttpMethod.GET, null, Config.class);

        return response.getBody();
    }

    @Override
    public Settings getSettings() {
        ResponseEntity<Settings> response = this.restTemplate.exchange(this.rootUrl.concat("settings/"),
                HttpMethod.GET, null, Settings.class);
        return response.getBody();
    }

    @Override
    public ResponseEntity<Session> randomOpponent(String matchData) {
        // matchData is sent as the raw body string. Nothing here serializes it, so it must already
        // be JSON.
        HttpEntity body = new HttpEntity(matchData);
        return this.restTemplate.exchange(this.rootUrl.concat("games/random/"), HttpMethod.POST, body, Session.class);
    }

    @Override
    public ResponseEntity<String> postGuesses(String game_id, String json) {
        // The guesses string is wrapped as the body, and game_id only fills the path, so game 7
        // posts to games/7/guesses/.
        HttpEntity body = new HttpEntity(json);
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("game_id", game_id);
        return this.restTemplate.exchange(this.rootUrl.concat("games/{game_id}/guesses/"), HttpMethod.POST, body, String.class, urlVariables);
    }

    @Override
    public ResponseEntity<String> challengePlayer(String data) {
        HttpEntity body = new HttpEntity(data);
        return this.restTemplate.exchange(this.rootUrl.concat("games/challenge/"), HttpMethod.POST, body, String.class);
    }

    @Override
    public Session respondToChallenge(String sessionId, String answer, String matchData) {
        // matchData is the body while sessionId and answer become two path segments; for session 7
        // the answer string follows games/7/ and is closed by a slash.
        HttpEntity body = new HttpEntity(matchData);
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("sessionId", sessionId);
        urlVariables.put("answer", answer);
        ResponseEntity<Session> response = this.restTemplate.exchange(this.rootUrl.concat("games/{sessionId}/{answer}/"),
                HttpMethod.POST, body, Session.class, urlVariables);
        return response.getBody();
    }

    @Override
    public ResponseEntity<String> walkOver(String id) {
        // An empty map is the body, and the id travels only in the path.
        LinkedMultiValueMap parameters = new LinkedMultiValueMap();
        HttpEntity body = new HttpEntity(parameters);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        return this.restTemplate.exchange(this.rootUrl.concat("games/{id}/walkover/"),
                HttpMethod.POST, body, String.class, map);
    }

    @Override
    public ResponseEntity<String> deleteChallenge(String sessionId) {
        LinkedMultiValueMap parameters = new LinkedMultiValueMap();
        HttpEntity body = new HttpEntity(parameters);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("sessionId", sessionId);
        // Posts to the same games/{id}/walkover/ path shape as walkOver, with sessionId filling
        // the placeholder.
        return this.restTemplate.exchange(this.rootUrl.concat("games/{sessionId}/walkover/"),
                HttpMethod.POST, body, String.class, map);
    }

    @Override
    public ResponseEntity<String> deleteOldSessions() {
        // DELETE with no body on results/, the same path that getSessionResults reads.
        return this.restTemplate.exchange(this.rootUrl.concat("results/"), HttpMethod.DELETE, null, String.class);
    }

    @Override
    public ResponseEntity<Comment> addComment(String comment, String gameid) {
        // The comment string is the body and gameid fills the path; the reply is mapped to a
        // Comment.
        HttpEntity body = new HttpEntity(comment);
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("gameid", gameid);
        return this.restTemplate.exchange(this.rootUrl.concat("comments/{gameid}/"), HttpMethod.POST, body, Comment.class, urlVariables);
    }

    @Override
    public FkUrl endSession(String game_id) {
        // Empty map body with game_id in the path; only the FkUrl body is returned, so callers
        // never see the status code.
        LinkedMultiValueMap parameters = new LinkedMultiValueMap();
        HttpEntity body = new HttpEntity(parameters);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("game_id", game_id);
        ResponseEntity<FkUrl> response = this.restTemplate.exchange(this.rootUrl.concat("games/{game_id}/finish/"),
                HttpMethod.POST, body, FkUrl.class, map);
        return response.getBody();
    }

    @Override
    public String setSettings(String data) {
        // Posts to the settings/ path that getSettings reads, and returns the reply body as a raw
        // string.
        HttpEntity body = new HttpEntity(data);
        ResponseEntity<String> response = this.restTemplate.exchange(this.rootUrl.concat("settings/"), HttpMethod.POST, body, String.class);
        return response.getBody();
    }

}
