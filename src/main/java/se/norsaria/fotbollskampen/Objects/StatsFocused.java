package se.norsaria.fotbollskampen.Objects;

/**
 * One display row of the player ranking around a user: position, name and the score of the
 * chosen period. Built on the device only.
 */
public class StatsFocused {

    int userId;
    String displayname;
    int position;
    int score;

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getDisplayname() {
        return displayname;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
