/*
 * Holds a player count and a round count in a Serializable object. Unlike Config, it carries no
 * JSON or database annotations.
 */
package se.norsaria.fotbollskampen.Objects;

import java.io.Serializable;

public class ServerSettings implements Serializable {

	int number_of_players;
	int number_of_rounds;

	public int getNumber_of_rounds() {
		return number_of_rounds;
	}

	public void setNumber_of_rounds(int number_of_rounds) {
		this.number_of_rounds = number_of_rounds;
	}

	public int getNumber_of_players() {
		return number_of_players;
	}

	public void setNumber_of_players(int number_of_players) {
		this.number_of_players = number_of_players;
	}
}
