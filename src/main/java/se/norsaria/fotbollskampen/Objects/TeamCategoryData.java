/*
 * Groups four TeamStatistics snapshots, named forever, year, month and week, under a team_id that
 * is the row's primary key. Each snapshot is serialized whole into its own column, so
 * TeamStatistics and the Stats_vs_teams list inside it must stay Serializable.
 */
package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TeamCategoryData {
        public TeamStatistics getForever() {
        return forever;
    }

    public void setForever(TeamStatistics forever) {
        this.forever = forever;
    }

    public TeamStatistics getYear() {
        return year;
    }

    public void setYear(TeamStatistics year) {
        this.year = year;
    }

    public TeamStatistics getMonth() {
        return month;
    }

    public void setMonth(TeamStatistics month) {
        this.month = month;
    }

    public TeamStatistics getWeek() {
        return week;
    }

    public void setWeek(TeamStatistics week) {
        this.week = week;
    }

    public int getTeam_id() {
        return team_id;
    }

    public void setTeam_id(int team_id) {
        this.team_id = team_id;
    }

    /**
     * A serialized column cannot be queried by its inner fields, and changing TeamStatistics'
     * serialized form can make stored rows unreadable.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    TeamStatistics forever;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    TeamStatistics year;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    TeamStatistics month;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    TeamStatistics week;
    /**
     * The primary key, so a team has at most one row here.
     */
    @DatabaseField(id = true)
    int team_id;

}
