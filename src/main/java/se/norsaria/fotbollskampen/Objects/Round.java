package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A round as the device plays it: the offered categories, the chosen one, the questions with
 * their answers and the guesses. Kept in Session's serialized generated_rounds list, so every
 * element type has to stay Serializable. A selected_category of 0 means none has been picked.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Round implements Serializable {

    ArrayList<Category> categories;
    int selected_category;
    ArrayList<Question> questions;
    ArrayList<Answer> answers;
    ArrayList<Guess> guesses;
    /**
     * True for a round built on this device, false for one rebuilt from the server's rounds.
     */
    boolean generated;
    boolean is_flagged;

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
    }

    public int getSelected_category() {
        return selected_category;
    }

    public void setSelected_category(int selected_category) {
        this.selected_category = selected_category;
    }

    public ArrayList<Question> getQuestions() {
        return questions;
    }

    public void setQuestions(ArrayList<Question> questions) {
        this.questions = questions;
    }

    public ArrayList<Answer> getAnswers() {
        return answers;
    }

    public void setAnswers(ArrayList<Answer> answers) {
        this.answers = answers;
    }

    public ArrayList<Guess> getGuesses() {
        return guesses;
    }

    public void setGuesses(ArrayList<Guess> guesses) {
        this.guesses = guesses;
    }

    public boolean isGenerated() {
        return generated;
    }

    public void setGenerated(boolean generated) {
        this.generated = generated;
    }

    public boolean is_flagged() {
        return is_flagged;
    }

    public void setIs_flagged(boolean is_flagged) {
        this.is_flagged = is_flagged;
    }
}
