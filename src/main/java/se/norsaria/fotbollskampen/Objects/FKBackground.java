/*
 * Maps one background row, an id and an image string. Jackson fills it from JSON and skips unknown
 * properties; ORMLite stores it in the database.
 */
package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * A background image, referenced as a foreign row by Account and Team.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FKBackground implements Serializable {

    /**
     * Primary key taken from the data itself, not generated by the database.
     */
    @DatabaseField(id = true)
    int id;
    @DatabaseField
    String image;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
