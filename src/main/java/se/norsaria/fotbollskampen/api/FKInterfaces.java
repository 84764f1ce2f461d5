package se.norsaria.fotbollskampen.api;

import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Category;
import se.norsaria.fotbollskampen.Objects.Level;
import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.Objects.Round;
import se.norsaria.fotbollskampen.Objects.StoreObject;
import se.norsaria.fotbollskampen.Objects.Team;

/**
 * Calls against the game API server. Methods returning ResponseEntity give the caller the status
 * and headers as well. The others return only the parsed body, which is null when the response
 * has none.
 */
public interface FKInterfaces {

    RestTemplate getRestTemplate();

    void setRestTemplate(RestTemplate restTemplate);

    String getHeader(String key);

    void setHeader(String key, String value);

    Round getRound(int id);

    Account getMyProfile();

    String getMyProfileString();

    FKResponse<Level> getLevels();

    FKResponse<Category> getCategories();

    FKResponse<Player> searchPlayer(String name);

    ResponseEntity<String> getAllPlayers(String page);

    FKResponse<Team> getTeams(int page);

    ResponseEntity<String> getAboutUs();

    Player getPlayer(int id);

    FKResponse<StoreObject> getStoreItems();

    ResponseEntity<String> resetPassword(String data);

    ResponseEntity<String> login(String data);

    ResponseEntity<String> submitQuestion(String question);

    ResponseEntity<String> contact(String data);

    ResponseEntity<String> createUser(String user);

    Account facebookConnect(String access_token);

    ResponseEntity<String> reportQuestion(int question_id);

    FKResponse<Player> getFacebookFriends(String json_array);

    ResponseEntity<String> reportComment(String json);

    String postPurchaseData(String json);

    /**
     * data is sent as the body of a PUT on the round with this id.
     */
    ResponseEntity<String> setCategory(String data, int id);

    /**
     * Sent as PATCH, which needs a request factory that supports it.
     */
    ResponseEntity<String> updateAccount(String json);

    Account deleteFacebookConnection();

    ResponseEntity<String> deleteAccount();
}
