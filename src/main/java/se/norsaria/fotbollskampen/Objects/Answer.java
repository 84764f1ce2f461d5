package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * An answer from trivia.db. question is the plain id of its Question, not a foreign row.
 * Serializable because rounds keep their answers in the serialized session row.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Answer implements Serializable {

    @DatabaseField(id = true)
    int id;
    @DatabaseField
    String title;
    @DatabaseField
    int question;
    @DatabaseField
    boolean is_correct_answer;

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

    public int getQuestion() {
        return question;
    }

    /**
     * Same field as isIs_correct_answer(); both names read is_correct_answer.
     */
    public boolean is_correct_answer() {
        return is_correct_answer;
    }

    public boolean isIs_correct_answer() {
        return is_correct_answer;
    }
}
