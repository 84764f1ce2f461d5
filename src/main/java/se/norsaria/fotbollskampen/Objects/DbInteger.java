package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A single id wrapped as an object, as in a session's reported_questions list. Serializable
 * because that list is stored as a blob.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DbInteger implements Serializable {

    int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
