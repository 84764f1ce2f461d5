/*
 * Persists three score counters, y_scores, m_scores and w_scores, for a team keyed by team_id.
 * Each field is its own column, and Jackson ignores unknown JSON properties.
 */
package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Team_stats {

    /**
     * The primary key, so saving a second object with the same team_id replaces the first.
     */
    @DatabaseField(id = true)
    int team_id;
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

    public int getTeam_id() {
        return team_id;
    }

    public void setTeam_id(int team_id) {
        this.team_id = team_id;
    }
}
