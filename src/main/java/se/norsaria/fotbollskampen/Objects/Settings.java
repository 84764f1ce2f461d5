/*
 * Keeps four notification switches as the strings "1" or "0", each defaulting to "1". The string
 * setters normalise incoming text to one of those two values. The boolean getters and setters give
 * a true/false view of the same fields, so both styles of access always share one stored value.
 */
package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Settings {

    public String getNotification_game_ended() {
        return notification_game_ended;
    }

    /**
     * Goes through transformValue, so any input other than "1" or "True" is stored as "0".
     */
    public void setNotification_game_ended(String notification_game_ended) {
        this.notification_game_ended = transformValue(notification_game_ended);
    }

    public String getNotification_reminder() {
        return notification_reminder;
    }

    public void setNotification_reminder(String notification_reminder) {
        this.notification_reminder = transformValue(notification_reminder);
    }

    public String getNotification_your_turn() {
        return notification_your_turn;
    }

    public void setNotification_your_turn(String notification_your_turn) {
        this.notification_your_turn = transformValue(notification_your_turn);
    }

    public String getNotification_challenge() {
        return notification_challenge;
    }

    public void setNotification_challenge(String notification_challenge) {
        this.notification_challenge = transformValue(notification_challenge);
    }

    /**
     * Reads the same field as the string getter; it is true only when the stored value is "1".
     */
    public boolean getNotification_challenge_boolean() {
        return transformString(notification_challenge);
    }

    /**
     * Stores "1" for true and "0" for false in the field the string accessors use.
     */
    public void setNotification_challenge_boolean(boolean notification_challenge) {
        this.notification_challenge = transformBool(notification_challenge);
    }

    public boolean getNotification_reminder_boolean() {
        return transformString(notification_reminder);
    }

    public void setNotification_reminder_boolean(boolean notification_reminder) {
        this.notification_reminder = transformBool(notification_reminder);
    }

    public boolean getNotification_your_turn_boolean() {
        return transformString(notification_your_turn);
    }

    public void setNotification_your_turn_boolean(boolean notification_your_turn) {
        this.notification_your_turn = transformBool(notification_your_turn);
    }

    public boolean getNotification_game_ended_boolean() {
        return transformString(notification_game_ended);
    }

    public void setNotification_game_ended_boolean(boolean notification_game_ended) {
        this.notification_game_ended = transformBool(notification_game_ended);
    }

    /**
     * True only for exactly "1". A null field would throw, because equals is called on it.
     */
    protected boolean transformString(String x){
        return x.equals("1");
    }

    protected String transformBool(boolean x){
        return x ? "1" : "0";
    }

    /**
     * Accepts "1" and "True" as on, matching case exactly, so "true" or "yes" become "0". The
     * input must not be null.
     */
    protected String transformValue(String x){
        return x.equals("1")||x.equals("True") ? "1" : "0";
    }

    /**
     * Every notification starts enabled; fields never set from JSON keep "1".
     */
    String notification_challenge = "1";
    String notification_game_ended = "1";
    String notification_reminder = "1";
    String notification_your_turn = "1";
}
