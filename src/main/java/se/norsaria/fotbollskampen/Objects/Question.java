package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * A question from trivia.db. category is the plain id of its Category, not a foreign row.
 * Serializable because rounds keep their questions in the serialized session row.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Question implements Serializable {

    @DatabaseField(id = true)
    int id;
    @DatabaseField
    String title;
    @DatabaseField
    int category;
    @DatabaseField
    String source;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getSource() {
        return source;
    }
}
