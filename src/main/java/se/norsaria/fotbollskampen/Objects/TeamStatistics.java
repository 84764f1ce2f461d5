/*
 * Holds one team's totals of scores, drops and won, drawn and lost games, tagged with the ints
 * month, week and year, plus a per-opponent breakdown in stats_vs_teams. It carries ORMLite
 * annotations of its own, but it is also Serializable because TeamCategoryData stores whole
 * instances inside serialized columns.
 */
package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TeamStatistics implements Serializable {

    /**
     * Primary key when stored as its own table; inside a TeamCategoryData blob it is just part of
     * the serialized value.
     */
    @DatabaseField(id = true)
    int id;
    @DatabaseField
    int team_id;
    @DatabaseField
    int scores;
    @DatabaseField
    int drops;
    @DatabaseField
    int drawn_games;
    @DatabaseField
    int lost_games;
    /**
     * Stored as plain ints; the class does not check their ranges.
     */
    @DatabaseField
    int month;
    @DatabaseField
    int week;
    @DatabaseField
    int year;
    @DatabaseField
    int won_games;
    /**
     * The list is serialized as one column, so every element must be a Serializable
     * Stats_vs_teams.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    ArrayList<Stats_vs_teams> stats_vs_teams;

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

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

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getWon_games() {
        return won_games;
    }

    public void setWon_games(int won_games) {
        this.won_games = won_games;
    }

    public ArrayList<Stats_vs_teams> getStats_vs_teams() {
        return stats_vs_teams;
    }

    public void setStats_vs_teams(ArrayList<Stats_vs_teams> stats_vs_teams) {
        this.stats_vs_teams = stats_vs_teams;
    }
}
