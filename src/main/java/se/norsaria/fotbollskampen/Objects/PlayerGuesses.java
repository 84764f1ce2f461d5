/*
 * Holds a list of boolean guesses read from JSON. The elements are boxed, so a JSON null entry
 * stays null in the list.
 */
package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayerGuesses implements Serializable
{
	ArrayList<Boolean> guesses;

	public ArrayList<Boolean> getGuesses()
	{
		return guesses;
	}

	public void setGuesses(ArrayList<Boolean> guesses)
	{
		this.guesses = guesses;
	}
}
