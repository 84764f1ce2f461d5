/*
 * Persists one statistics row keyed by id, which links a user_id and team_id with a display name
 * and three score counters named y_scores, m_scores and w_scores. Jackson ignores unknown JSON
 * properties, and ORMLite stores each annotated field in its own column.
 */
package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Stats {

    /**
     * The primary key; rows sharing an id overwrite each other when saved.
     */
    @DatabaseField(id = true)
    int id;

    public int getTeam_id() {
        return team_id;
    }

    public void setTeam_id(int team_id) {
        this.team_id = team_id;
    }

    /**
     * Plain int columns, so absent values read back as 0 rather than null.
     */
    @DatabaseField
    int team_id;
    @DatabaseField
    int user_id;
    @DatabaseField
    String displayname;
    @DatabaseField
    int y_scores;

    public int getY_scores() {
        return y_scores;
    }

    public void setY_scores(int y_scores) {
        this.y_scores = y_scores;
    }
    @DatabaseField
    int m_scores;
    @DatabaseField
    int w_scores;

    public int getM_scores() {
        return m_scores;
    }

    public void setM_scores(int m_scores) {
        this.m_scores = m_scores;
    }

    public int getW_scores() {
        return w_scores;
    }

    public void setW_scores(int w_scores) {
        this.w_scores = w_scores;
    }

    public String getDisplayname() {
        return displayname;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
