package se.norsaria.fotbollskampen.api;

import org.springframework.http.ResponseEntity;

/**
 * Downloads the trivia and leaderboard database files from the addresses in the session server's
 * config. Both send the If-None-Match header set through setHeader, so an unchanged file answers
 * 304 Not Modified with no body; the ETag of a new file is in the response headers.
 */
public interface FKInterfaceDatabases {

    void setHeader(String key, String value);

    ResponseEntity<byte[]> downloadDatabase(String url);

    ResponseEntity<byte[]> downloadLeaderBoard(String url);
}
