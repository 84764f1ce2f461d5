/*
 * Carries one team's tallies of won, lost and drawn games, scores and drops. It has no ORMLite
 * annotations. It is Serializable because TeamStatistics keeps a list of these objects inside one
 * serialized column, and that requires every element to be serializable.
 */
package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Stats_vs_teams implements Serializable {

    public int getDrops() {
        return drops;
    }

    public void setDrops(int drops) {
        this.drops = drops;
    }

    public int getScores() {
        return scores;
    }

    public void setScores(int scores) {
        this.scores = scores;
    }

    public int getDrawn_games() {
        return drawn_games;
    }

    public void setDrawn_games(int drawn_games) {
        this.drawn_games = drawn_games;
    }

    /**
     * Ints default to 0 when the JSON omits them.
     */
    int drops;
    int scores;
    int drawn_games;

    public int getTeam_id() {
        return team_id;
    }

    public void setTeam_id(int team_id) {
        this.team_id = team_id;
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
     * team_id identifies the team these counts refer to; nothing here enforces uniqueness within a
     * list.
     */
    int team_id;
    int lost_games;
    int won_games;
}
