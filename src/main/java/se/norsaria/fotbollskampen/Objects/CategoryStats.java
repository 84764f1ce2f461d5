/*
 * Holds a question count and a correct-answer count with an id. It is Serializable so that lists
 * of it can be stored as bytes inside PlayerStatistics.
 */
package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CategoryStats implements Serializable
{

	@DatabaseField
	int total_questions;
	@DatabaseField
	int correct_answers;
	/**
	 * id is not marked as a key, so ORMLite treats it as an ordinary column.
	 */
	@DatabaseField
	int id;

	public int getCorrect_answers()
	{
		return correct_answers;
	}

	public void setCorrect_answers(int correct_answers)
	{
		this.correct_answers = correct_answers;
	}

	public int getTotal_questions()
	{
		return total_questions;
	}

	public void setTotal_questions(int total_questions)
	{
		this.total_questions = total_questions;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}
}
