package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;

/**
 * One stored team leaderboard entry, the team counterpart of PlayerLeaderboard.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TeamLeaderboard {

    /**
     * The database assigns this key when the row is created. It is not the team's id.
     */
    @DatabaseField(generatedId = true)
    int id;
    @DatabaseField
    int placement;
    /**
     * The server sends the team under the JSON key "object".
     */
    @JsonProperty("object")
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    Team team;
    @DatabaseField
    int rating;
    @DatabaseField
    boolean is_me;
}
