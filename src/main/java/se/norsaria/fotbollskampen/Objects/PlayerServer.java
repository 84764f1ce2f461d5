package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A player of a session as the session server lists it. guesses holds one inner list per round
 * played. status 0 marks a pending invite and 2 a declined one; state 3 marks a walkover.
 * Serializable because Session stores its players as a blob.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayerServer implements Serializable {

    int id;
    int status;
    int state;
    ArrayList<ArrayList<Guess>> guesses;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public ArrayList<ArrayList<Guess>> getGuesses() {
        return guesses;
    }

    public void setGuesses(ArrayList<ArrayList<Guess>> guesses) {
        this.guesses = guesses;
    }
}
