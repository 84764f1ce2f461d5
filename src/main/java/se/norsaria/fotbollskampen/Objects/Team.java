package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * A team from the API's teams list, stored in one ORMLite row per team id. Serializable so it can
 * be passed whole to the team screen; its background has to be Serializable for the same reason.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Team implements Serializable {

    @DatabaseField(id = true)
    int id;
    @DatabaseField
    String name;
    @DatabaseField
    String logo;
    @DatabaseField
    int number_of_players;
    /**
     * Only the background's id is stored in this row, so the background row is written first.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    FKBackground selected_background;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public int getNumber_of_players() {
        return number_of_players;
    }

    public void setNumber_of_players(int number_of_players) {
        this.number_of_players = number_of_players;
    }

    public FKBackground getSelected_background() {
        return selected_background;
    }

    public void setSelected_background(FKBackground selected_background) {
        this.selected_background = selected_background;
    }
}
