package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;

/**
 * A player level from the API, one row per level id. Levels are read back ordered by the level
 * column. A maximum of 0 means the level has no upper bound.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Level {

    @DatabaseField(id = true)
    int id;
    @DatabaseField
    int level;
    @DatabaseField
    String name;
    @DatabaseField
    int minimum_points_needed;
    @DatabaseField
    int maximum_points_needed;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMinimum_points_needed() {
        return minimum_points_needed;
    }

    public void setMinimum_points_needed(int minimum_points_needed) {
        this.minimum_points_needed = minimum_points_needed;
    }

    public int getMaximum_points_needed() {
        return maximum_points_needed;
    }

    public void setMaximum_points_needed(int maximum_points_needed) {
        this.maximum_points_needed = maximum_points_needed;
    }
}
