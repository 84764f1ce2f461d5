package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * A question category. Rows come from trivia.db and from the API's category list. Serializable
 * because rounds keep their offered categories in the serialized session row. color holds hex
 * digits without '#', e.g. "FF0000".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Category implements Serializable {

    @DatabaseField(id = true)
    int id;
    @DatabaseField
    String name;
    @DatabaseField
    String color;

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

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
