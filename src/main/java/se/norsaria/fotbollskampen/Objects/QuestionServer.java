package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A question of a server round: its id and the ids of the answers shown with it. Serializable
 * because RoundServer lists are stored as a blob.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QuestionServer implements Serializable {

    int id;
    ArrayList<Integer> answers;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ArrayList<Integer> getAnswers() {
        return answers;
    }

    public void setAnswers(ArrayList<Integer> answers) {
        this.answers = answers;
    }
}
