/*
 * Records results against one Team: won, drawn and lost counts and an added_rating. The Team is a
 * foreign reference that ORMLite loads automatically when the row is read.
 */
package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TeamVersusStatistics {
    public Team getTeam() {
        return team;
    }

    public void setTeam(Team team) {
        this.team = team;
    }

    public int getAdded_rating() {
        return added_rating;
    }

    public void setAdded_rating(int added_rating) {
        this.added_rating = added_rating;
    }

    public int getDrawn_games() {
        return drawn_games;
    }

    public void setDrawn_games(int drawn_games) {
        this.drawn_games = drawn_games;
    }

    public int getLost_games() {
        return lost_games;
    }

    public void setLost_games(int lost_games) {
        this.lost_games = lost_games;
    }

    public int getWon_games() {
        return won_games;
    }

    public void setWon_games(int won_games) {
        this.won_games = won_games;
    }

    /**
     * With foreignAutoRefresh, reading this object also queries the referenced Team, which adds a
     * lookup per row.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    Team team;
    /**
     * Plain int columns, so absent values read back as 0.
     */
    @DatabaseField
    int added_rating;
    @DatabaseField
    int drawn_games;
    @DatabaseField
    int lost_games;
    @DatabaseField
    int won_games;

}
