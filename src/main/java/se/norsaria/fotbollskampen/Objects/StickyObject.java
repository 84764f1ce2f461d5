/*
 * Pairs a Player with a rating, a placement and an is_me flag. In JSON the player arrives under
 * the property "object". In the database it is a foreign reference that ORMLite refreshes
 * automatically, so a loaded row comes back with its Player fields filled.
 */
package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StickyObject {

    @DatabaseField
    boolean is_me;
    /**
     * The JSON name "object" binds here; getObject and setObject are aliases for the same field.
     */
    @JsonProperty("object")
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    Player player;
    /**
     * Plain int columns, so absent values read back as 0.
     */
    @DatabaseField
    int rating;
    @DatabaseField
    int placement;

    public boolean isIs_me() {
        return is_me;
    }

    public void setIs_me(boolean is_me) {
        this.is_me = is_me;
    }

    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public Player getObject() {
        return player;
    }

    public void setObject(Player player) {
        this.player = player;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public int getPlacement() {
        return placement;
    }

    public void setPlacement(int placement) {
        this.placement = placement;
    }
}
