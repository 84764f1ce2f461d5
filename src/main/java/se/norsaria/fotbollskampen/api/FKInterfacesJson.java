package se.norsaria.fotbollskampen.api;

/**
 * Reads statistics JSON as text from the statistics addresses in the session server's config.
 */
public interface FKInterfacesJson {

    /**
     * Requests url with the id appended, e.g. ".../players/" and 12 give ".../players/12", and
     * returns the body unparsed.
     */
    String getStatsJson(String url, int id);
}
