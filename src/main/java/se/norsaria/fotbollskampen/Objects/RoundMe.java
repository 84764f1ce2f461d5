package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * One row of the ranking around a player in the statistics JSON. It lives only inside the
 * serialized round_me list of PlayerStatistics, so it must stay Serializable.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RoundMe implements Serializable {

    int rank;
    int user_id;
    String displayname;
    int scores;

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getDisplayname() {
        return displayname;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public int getScores() {
        return scores;
    }

    public void setScores(int scores) {
        this.scores = scores;
    }
}
