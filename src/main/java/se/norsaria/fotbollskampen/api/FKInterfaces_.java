/*
 * Implements the game API client the same way as the session-server client, but against
 * BuildConfig.rootURL and with a form converter added after the JSON and String converters. Reads
 * of rounds, account, levels, categories, players, teams and store items decode into model types
 * or FKResponse wrappers through ParameterizedTypeReference. Login, sign-up, reports and purchases
 * send caller-built strings and hand back the raw ResponseEntity or body. Path ids and query
 * values come from HashMap URL variables. Several methods share paths: api/v1/account/ is read,
 * created, patched and deleted, and api/v1/rounds/{id}/ is both read and replaced.
 */
package se.norsaria.fotbollskampen.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

import se.norsaria.fotbollskampen.BuildConfig;
import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Category;
import se.norsaria.fotbollskampen.Objects.Level;
import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.Objects.Round;
import se.norsaria.fotbollskampen.Objects.StoreObject;
import se.norsaria.fotbollskampen.Objects.Team;

/**
 * Reusable REST client for the game API server.
 * Intercepts each request to see if the header has to be altered.
 * The RestTemplate expects a JSON-string to be sent with each POST/PUT.
 * Each method's return object is what type the request expects, must
 * always use 'exchange' and never 'getFor' or similar!
 */
public final class FKInterfaces_ implements FKInterfaces{

    /**
     * Every method sends through this template; setRestTemplate swaps it wholesale, dropping the
     * converters and interceptor configured below unless the replacement has them.
     */
    private RestTemplate restTemplate = new RestTemplate();
    private HashMap<String, String> availableHeaders = new HashMap<String, String>();
    /**
     * Concatenated with paths that have no leading slash, so getLevels requests exactly this root
     * followed by api/v1/levels/.
     */
    private String rootUrl = BuildConfig.rootURL;

    public FKInterfaces_(Context context) {
        // Converter order is Jackson, then String, then form; RestTemplate uses the first
        // converter in this order that accepts a body's type and media type.
        this.restTemplate.getMessageConverters().clear();
        this.restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
        this.restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
        this.restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
        // The single interceptor installed here sees every request this template makes.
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
    public Round getRound(int id) {
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        // The int id is turned into text during template expansion, so id 12 targets
        // api/v1/rounds/12/.
        urlVariables.put("id", id);
        ResponseEntity<Round> response = this.restTemplate.exchange(this.rootUrl.concat("api/v1/rounds/{id}/"),
                HttpMethod.GET, null, Round.class, urlVariables);
        return response.getBody();
    }

    @Override
    public Account getMyProfile() {
        ResponseEntity<Account> response = this.restTemplate.exchange(this.rootUrl.concat("api/v1/account/"),
                HttpMethod.GET, null, Account.class);
        return response.getBody();
    }

    @Override
    public String getMyProfileString() {
        // Same endpoint as getMyProfile, but the body comes back as a raw string and parsing is
        // left to the caller.
        ResponseEntity<String> response = this.restTemplate.exchange(this.rootUrl.concat("api/v1/account/"),
                HttpMethod.GET, null, String.class);
        return response.getBody();
    }

    @Override
    public FKResponse<Level> getLevels() {
        // The anonymous type reference captures FKResponse<Level>, so Jackson can fill the generic
        // parameter with Level objects.
        ResponseEntity<FKResponse<Level>> response = this.restTemplate.exchange(this.rootUrl.concat("api/v1/levels/"),
                HttpMethod.GET, null, new ParameterizedTypeReference<FKResponse<Level>>() {
        });
        return response.getBody();
    }

    @Override
    public FKResponse<Category> getCategories() {
        ResponseEntity<FKResponse<Category>> response = this.restTemplate.exchange(this.rootUrl.concat("api/v1/categories/"),
                HttpMethod.GET, null, new ParameterizedTypeReference<FKResponse<Category>>() {
        });
        return response.getBody();
    }

    @Override
    public FKResponse<Player> searchPlayer(String name) {
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("name", name);
        // The name fills the search query parameter, so searching for striker requests
        // api/v1/players/?search=striker.
        ResponseEntity<FKResponse<Player>> response = this.restTemplate.exchange(this.rootUrl.concat("api/v1/players/?search={name}"),
                HttpMethod.GET, null, new ParameterizedTypeReference<FKResponse<Player>>() {
        }, urlVariables);
        return response.getBody();
    }

    @Override
    public ResponseEntity<String> getAllPlayers(String page) {
        // The page is passed as a String straight into the query, and the listing comes back as
        // the whole ResponseEntity with a string body rather than an FKResponse<Player>.
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("page", page);
        return this.restTemplate.exchange(this.rootUrl.concat("api/v1/players/?page={page}"),
                HttpMethod.GET, null, String.class, urlVariables);
    }

    @Override
    public FKResponse<Team> getTeams(int page) {
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("page", page);
        // Page size is fixed at 100 in the query and only the page number varies, so page 2
        // requests api/v1/teams/?limit=100&page=2.
        ResponseEntity<FKResponse<Team>> response = this.restTemplate.exchange(this.rootUrl.concat("api/v1/teams/?limit=100&page={page}"),
                HttpMethod.GET, null, new ParameterizedTypeReference<FKResponse<Team>>() {
        }, urlVariables);
        return response.getBody();
    }

    @Override
    public ResponseEntity<String> getAboutUs() {
        // The about page sits outside the api/ prefix, and the raw response is returned.
        return this.restTemplate.exchange(this.rootUrl.concat("about/"), HttpMethod.GET, null, String.class);
    }

    @Override
    public Player getPlayer(int id) {
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("id", id);
        ResponseEntity<Player> response = this.restTemplate.exchange(this.rootUrl.concat("api/v1/players/{id}/"),
                HttpMethod.GET, null, Player.class, urlVariables);
        return response.getBody();
    }

    @Override
    public FKResponse<StoreObject> getStoreItems() {
        ResponseEntity<FKResponse<StoreObject>> response = this.restTemplate.exchange(this.rootUrl.concat("api/v1/store/play/"),
                HttpMethod.GET, null, new ParameterizedTypeReference<FKResponse<StoreObject>>() {
        });
        return response.getBody();
    }

    @Override
    public ResponseEntity<String> resetPassword(String data) {
        HttpEntity body = new HttpEntity(data);
        return this.restTemplate.exchange(this.rootUrl.concat("api/reset_password/"), HttpMethod.POST, body, String.class);
    }

    @Override
    public ResponseEntity<String> login(String data) {
        // The credentials string goes out as the body to api/token/, and the whole reply, status
        // and headers included, is returned for the caller to read.
        HttpEntity body = new HttpEntity(data);
        return this.restTemplate.exchange(this.rootUrl.concat("api/token/"), HttpMethod.POST, body, String.class);
    }

    @Override
    public ResponseEntity<String> submitQuestion(String question) {
        HttpEntity body = new HttpEntity(question);
        return this.restTemplate.exchange(this.rootUrl.concat("api/v1/submit_question/"), HttpMethod.POST, body, String.class);
    }

    @Override
    public ResponseEntity<String> contact(String data) {
        HttpEntity body = new HttpEntity(data);
        return this.restTemplate.exchange(this.rootUrl.concat("api/v1/contact/"), HttpMethod.POST, body, String.class);
    }

    @Override
    public ResponseEntity<String> createUser(String user) {
        HttpEntity body = new HttpEntity(user);
        return this.restTemplate.exchange(this.rootUrl.concat("api/v1/account/"), HttpMethod.POST, body, String.class);
    }

    @Override
    public Account facebookConnect(String access_token) {
        // The access token string itself is the whole request body, and the reply is mapped to an
        // Account.
        HttpEntity body = new HttpEntity(access_token);
        ResponseEntity<Account> response =
                this.restTemplate.exchange(this.rootUrl.concat("api/v1/account/social_auth/facebook/"), HttpMethod.POST, body, Account.class);
        return response.getBody();
    }

    @Override
    public ResponseEntity<String> reportQuestion(int question_id) {
        // Empty map body with the question id only in the path, so question 5 posts to
        // api/v1/questions/5/report_as_invalid/.
        LinkedMultiValueMap parameters = new LinkedMultiValueMap();
        HttpEntity body = new HttpEntity(parameters);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("id", question_id);
        return this.restTemplate.exchange(this.rootUrl.concat("api/v1/questions/{id}/report_as_invalid/"),
                HttpMethod.POST, body, String.class, map);
    }

    @Override
    public FKResponse<Player> getFacebookFriends(String json_array) {
        // A JSON array string is the body, and the reply is decoded into FKResponse<Player>.
        HttpEntity body = new HttpEntity(json_array);
        ResponseEntity<FKResponse<Player>> response = this.restTemplate.exchange(this.rootUrl.concat("api/v1/players/facebook_friends/"),
                HttpMethod.POST, body, new ParameterizedTypeReference<FKResponse<Player>>() {
        });
        return response.getBody();
    }

    @Override
    public ResponseEntity<String> reportComment(String json) {
        HttpEntity body = new HttpEntity(json);
        return this.restTemplate.exchange(this.rootUrl.concat("api/v1/comment_reports/"), HttpMethod.POST, body, String.class);
    }

    @Override
    public String postPurchaseData(String json) {
        HttpEntity body = new HttpEntity(json);
        // Only the response body string is returned, so the status code is not visible to callers.
        ResponseEntity<String> response = this.restTemplate.exchange(this.rootUrl.concat("api/v1/transactions/play/"),
                HttpMethod.POST, body, String.class);
        return response.getBody();
    }

    @Override
    public ResponseEntity<String> setCategory(String data, int id) {
        HttpEntity body = new HttpEntity(data);
        HashMap<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("id", id);
        // PUT to the same rounds path that getRound reads, with data as the body and id filling
        // the path.
        return this.restTemplate.exchange(this.rootUrl.concat("api/v1/rounds/{id}/"), HttpMethod.PUT, body, String.class, urlVariables);
    }

    @Override
    public ResponseEntity<String> updateAccount(String json) {
        HttpEntity body = new HttpEntity(json);
        // PATCH to the account path that createUser POSTs to and deleteAccount DELETEs, with json
        // as the body.
        return this.restTemplate.exchange(this.rootUrl.concat("api/v1/account/"), HttpMethod.PATCH, body, String.class);
    }

    @Override
    public Account deleteFacebookConnection() {
        // DELETE on the Facebook social_auth path used by facebookConnect; the reply body is
        // mapped to an Account.
        ResponseEntity<Account> response =
                this.restTemplate.exchange(this.rootUrl.concat("api/v1/account/social_auth/facebook/"),
                        HttpMethod.DELETE, null, Account.class);
        return response.getBody();
    }

    @Override
    public ResponseEntity<String> deleteAccount() {
        // DELETE with no body on the account path, returning the raw response.
        return this.restTemplate.exchange(this.rootUrl.concat("api/v1/account/"), HttpMethod.DELETE, null, String.class);
    }
}
