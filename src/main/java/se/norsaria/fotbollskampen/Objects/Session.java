/*
 * Holds one game session as a record that is both filled from JSON and stored as a database row
 * through ORMLite annotations. Scalar fields map to their own columns. The player, round,
 * generated-round, reported-question and settings values are each written as one serialized blob,
 * so those element types have to be Serializable. Apart from the accessors, the only logic is the
 * two getScores overloads, which walk the stored players' guesses and count the correct ones.
 */
package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Session implements Serializable{

    /**
     * The String id is the row's primary key, so saving two sessions with the same id writes to
     * one row.
     */
    @DatabaseField(id = true)
    String id;
    @DatabaseField
    String state;
    @DatabaseField
    Date completed_date;
    @DatabaseField
    Date created;
    @DatabaseField
    Date modified;
    @DatabaseField
    int current_player;
    @DatabaseField
    int current_round;
    @DatabaseField
    int number_of_players;
    /**
     * ORMLite serializes the whole list into a single column, so it is read and written as a whole
     * and cannot be queried per player.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    ArrayList<PlayerServer> players;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    ArrayList<Round> generated_rounds;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    ArrayList<RoundServer> rounds;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    ArrayList<DbInteger> reported_questions;
    @DatabaseField
    String state_context;
    @DatabaseField
    int score;
    @DatabaseField
    int result;
    @DatabaseField
    boolean finished;
    @DatabaseField
    long updated;
    @DatabaseField
    int account_id;
    /**
     * Rows that lack a stored value read back as false rather than failing.
     */
    @DatabaseField(defaultValue = "false")
    boolean is_shown;
    @DatabaseField
    int unread_comments;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    ServerSettings settings;
    @DatabaseField
    boolean drawerUpdated;

    @DatabaseField
    boolean comments_enabled;

    public boolean isDrawerUpdated() {
        return drawerUpdated;
    }

    public void setDrawerUpdated(boolean drawerUpdated) {
        this.drawerUpdated = drawerUpdated;
    }

    public ServerSettings getSettings() {
        return settings;
    }

    public void setSettings(ServerSettings settings) {
        this.settings = settings;
    }

    public int getUnread_comments() {
        return unread_comments;
    }

    public void setUnread_comments(int unread_comments) {
        this.unread_comments = unread_comments;
    }

    public ArrayList<RoundServer> getRounds() {
        return rounds;
    }

    public void setRounds(ArrayList<RoundServer> rounds) {
        this.rounds = rounds;
    }

    public ArrayList<DbInteger> getReported_questions() {
        return reported_questions;
    }

    public void setReported_questions(ArrayList<DbInteger> reported_questions) {
        this.reported_questions = reported_questions;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getState_context() {
        return state_context;
    }

    public void setState_context(String state_context) {
        this.state_context = state_context;
    }

    /**
     * Exposes the list as a Collection although it is stored, and set, as an ArrayList.
     */
    public Collection<PlayerServer> getPlayers() {
        return players;
    }

    public void setPlayers(ArrayList<PlayerServer> players) {
        this.players = players;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public ArrayList<Round> getGenerated_rounds() {
        return generated_rounds;
    }

    public void setGenerated_rounds(ArrayList<Round> generated_rounds) {
        this.generated_rounds = generated_rounds;
    }

    /**
     * Returns the same field as isIs_shown; either accessor can be used.
     */
    public boolean is_shown() {
        return is_shown;
    }

    public boolean isIs_shown() {
        return is_shown;
    }

    public void setIs_shown(boolean is_shown) {
        this.is_shown = is_shown;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Date getCompleted_date() {
        return completed_date;
    }

    public void setCompleted_date(Date completed_date) {
        this.completed_date = completed_date;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public int getCurrent_player() {
        return current_player;
    }

    public void setCurrent_player(int current_player) {
        this.current_player = current_player;
    }

    public int getCurrent_round() {
        return current_round;
    }

    public void setCurrent_round(int current_round) {
        this.current_round = current_round;
    }

    public int getAccount_id() {
        return account_id;
    }

    public void setAccount_id(int account_id) {
        this.account_id = account_id;
    }

    public int getNumber_of_players() {
        return number_of_players;
    }

    public void setNumber_of_players(int number_of_players) {
        this.number_of_players = number_of_players;
    }

    /**
     * Sums, over every player whose id equals player, each guess whose getCorrect() is 1 across
     * all of that player's guess lists. For example, guess lists [[1,0],[1,1]] give 3. With no
     * matching player the result is 0. The players list must be set, since it is iterated
     * directly.
     */
    public int getScores(int player){
        int result = 0;
        for (PlayerServer p : this.players){
            if (p.getId() == player){
                for (ArrayList<Guess> g : p.getGuesses()){
                    for (Guess gi : g){
                        if (gi.getCorrect() == 1){
                            result ++;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Counts correct guesses like the one-argument overload, but only in the first size guess
     * lists of each matching player. Size must not exceed the number of lists, and 0 yields 0. For
     * example, with [[1,0],[1,1]] and size 1, only [1,0] is read and the result is 1.
     */
    public int getScores(int player, int size){
        int result = 0;
        for (PlayerServer p : this.players){
            if (p.getId() == player){
                for (int j = 0; j < size; j ++){
                    for (Guess g : p.getGuesses().get(j)){
                        if (g.getCorrect() == 1){
                            result++;
                        }
                    }
                }
            }
        }
        return result;

    }

    public boolean isComments_enabled() {
        return comments_enabled;
    }

    public void setComments_enabled(boolean comments_enabled) {
        this.comments_enabled = comments_enabled;
    }
}
