/*
 * Declares the client contract for the session server: reading sessions, results, comments, config
 * and settings, and posting random games, guesses, challenges, walkovers, comments, finished games
 * and settings. FKInterfacesServer_ implements it over one RestTemplate and exposes that template
 * and a name-to-value header map through the accessors.
 */
package se.norsaria.fotbollskampen.api;

import java.util.ArrayList;

import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

import se.norsaria.fotbollskampen.Objects.Comment;
import se.norsaria.fotbollskampen.Objects.Config;
import se.norsaria.fotbollskampen.Objects.FkUrl;
import se.norsaria.fotbollskampen.Objects.Session;
import se.norsaria.fotbollskampen.Objects.Settings;

public interface FKInterfacesServer {

    RestTemplate getRestTemplate();

    void setRestTemplate(RestTemplate restTemplate);

    String getHeader(String key);

    void setHeader(String key, String value);

    ArrayList<Session> getSessions();

    Session getSessionsId(String id);

    ArrayList<Comment> getComments(String gameid);

    Session getSessionFromUrl(String url);

    ArrayList<Session> getSessionResults();

    Session getSessionResultsFromId(String sessionId);

    Config getConfig();

    Settings getSettings();

    /**
     * Methods returning ResponseEntity give callers the status and headers along with the body,
     * while the others return only the decoded body.
     */
    ResponseEntity<Session> randomOpponent(String matchData);

    ResponseEntity<String> postGuesses(String game_id, String json);

    ResponseEntity<String> challengePlayer(String data);

    Session respondToChallenge(String sessionId, String answer, String matchData);

    ResponseEntity<String> walkOver(String id);

    ResponseEntity<String> deleteChallenge(String sessionId);

    ResponseEntity<String> deleteOldSessions();

    ResponseEntity<Comment> addComment(String comment, String gameid);

    FkUrl endSession(String game_id);

    String setSettings(String data);
}
