/*
 * Holds one round as read from JSON: an id, a category number and its questions, with unknown
 * properties ignored.
 */
package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RoundServer implements Serializable {
	int id;
	int category;
	/**
	 * Java-serializing a round also serializes this list, so each QuestionServer must be
	 * Serializable. The list is null when the JSON omits it.
	 */
	ArrayList<QuestionServer> questions;

	public int getCategory()
	{
		return category;
	}

	public void setCategory(int category)
	{
		this.category = category;
	}

	public ArrayList<QuestionServer> getQuestions() {
		return questions;
	}

	public void setQuestions(ArrayList<QuestionServer> questions) {
		this.questions = questions;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
