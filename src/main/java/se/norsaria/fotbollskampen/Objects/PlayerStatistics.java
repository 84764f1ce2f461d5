/*
 * Holds one player's game statistics as read from JSON, with unknown properties ignored: game
 * results, streaks, scores, approved-question counts, period markers, and nested round and
 * category lists. It maps to ORMLite columns keyed by id. It is Serializable because CategoryData
 * stores whole instances as byte columns, and that also serializes the nested RoundMe and
 * CategoryStats lists.
 */
package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape. Adding, removing or
 * retyping fields can make bytes already stored through CategoryData fail to deserialize.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayerStatistics implements Serializable
{
	@DatabaseField
	int highest_correct_answers;
	@DatabaseField
	int num_approved_questions;
	@DatabaseField
	int highest_points;
	@DatabaseField
	int highest_score;
	@DatabaseField
	int year;
	@DatabaseField
	int drops;
	@DatabaseField
	int drawn_games;
	@DatabaseField
	int lost_games;
	@DatabaseField
	int longest_winning_streak;
	@DatabaseField
	int perfect_games;
	@DatabaseField
	int current_winning_streak;
	@DatabaseField
	int longest_losing_streak;
	@DatabaseField
	int team_id;
	@DatabaseField
	int user_id;
	/**
	 * id is the primary key for its own table. user_id and team_id are ordinary columns with no
	 * uniqueness declared here, so several rows can share a user.
	 */
	@DatabaseField(id = true)
	int id;
	@DatabaseField
	int scores;
	/**
	 * This is the only long field, and it is kept as received with no unit conversion in this
	 * class.
	 */
	@DatabaseField
	long updated_at;
	@DatabaseField
	int won_games;
	/**
	 * The spelling is displayname, unlike display_name in Account and Player, and the JSON
	 * property must match this name for the field to be filled.
	 */
	@DatabaseField
	String displayname;
	@DatabaseField
	int week;
	@DatabaseField
	int current_losing_streak;
	/**
	 * approved_questions and num_approved_questions are separate columns, and this class never
	 * derives one from the other.
	 */
	@DatabaseField
	int approved_questions;
	@DatabaseField
	int month;
	/**
	 * round_me starts as an empty list, so a fresh instance has a non-null value. setRound_me or a
	 * JSON null can still replace it with null.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	ArrayList<RoundMe> round_me = new ArrayList<RoundMe>();
	/**
	 * Unlike round_me, this field starts null and stays null when the JSON omits it, so readers of
	 * getCategory_stat must handle null.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	ArrayList<CategoryStats> category_stat;

	public int getHighest_correct_answers()
	{
		return highest_correct_answers;
	}

	public void setHighest_correct_answers(int highest_correct_answers)
	{
		this.highest_correct_answers = highest_correct_answers;
	}

	public int getNum_approved_questions()
	{
		return num_approved_questions;
	}

	public void setNum_approved_questions(int num_approved_questions)
	{
		this.num_approved_questions = num_approved_questions;
	}

	public int getHighest_points()
	{
		return highest_points;
	}

	public void setHighest_points(int highest_points)
	{
		this.highest_points = highest_points;
	}

	public int getHighest_score()
	{
		return highest_score;
	}

	public void setHighest_score(int highest_score)
	{
		this.highest_score = highest_score;
	}

	public int getYear()
	{
		return year;
	}

	public void setYear(int year)
	{
		this.year = year;
	}

	public int getDrops()
	{
		return drops;
	}

	public void setDrops(int drops)
	{
		this.drops = drops;
	}

	public int getDrawn_games()
	{
		return drawn_games;
	}

	public void setDrawn_games(int drawn_games)
	{
		this.drawn_games = drawn_games;
	}

	public int getLost_games()
	{
		return lost_games;
	}

	public void setLost_games(int lost_games)
	{
		this.lost_games = lost_games;
	}

	public int getLongest_winning_streak()
	{
		return longest_winning_streak;
	}

	public void setLongest_winning_streak(int longest_winning_streak)
	{
		this.longest_winning_streak = longest_winning_streak;
	}

	public int getPerfect_games()
	{
		return perfect_games;
	}

	public void setPerfect_games(int perfect_games)
	{
		this.perfect_games = perfect_games;
	}

	public int getCurrent_winning_streak()
	{
		return current_winning_streak;
	}

	public void setCurrent_winning_streak(int current_winning_streak)
	{
		this.current_winning_streak = current_winning_streak;
	}

	public int getLongest_losing_streak()
	{
		return longest_losing_streak;
	}

	public void setLongest_losing_streak(int longest_losing_streak)
	{
		this.longest_losing_streak = longest_losing_streak;
	}

	public int getTeam_id()
	{
		return team_id;
	}

	public void setTeam_id(int team_id)
	{
		this.team_id = team_id;
	}

	public int getUser_id()
	{
		return user_id;
	}

	public void setUser_id(int user_id)
	{
		this.user_id = user_id;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getScores()
	{
		return scores;
	}

	public void setScores(int scores)
	{
		this.scores = scores;
	}

	public long getUpdated_at()
	{
		return updated_at;
	}

	public void setUpdated_at(long updated_at)
	{
		this.updated_at = updated_at;
	}

	public int getWon_games()
	{
		return won_games;
	}

	public void setWon_games(int won_games)
	{
		this.won_games = won_games;
	}

	public String getDisplayname()
	{
		return displayname;
	}

	public void setDisplayname(String displayname)
	{
		this.displayname = displayname;
	}

	public int getWeek()
	{
		return week;
	}

	public void setWeek(int week)
	{
		this.week = week;
	}

	/**
	 * Returns the list itself, so changes made through it alter this object's value when it is
	 * next saved.
	 */
	public ArrayList<CategoryStats> getCategory_stat()
	{
		return category_stat;
	}

	public void setCategory_stat(ArrayList<CategoryStats> category_stat)
	{
		this.category_stat = category_stat;
	}

	public int getCurrent_losing_streak()
	{
		return current_losing_streak;
	}

	public void setCurrent_losing_streak(int current_losing_streak)
	{
		this.current_losing_streak = current_losing_streak;
	}

	public int getApproved_questions()
	{
		return approved_questions;
	}

	public void setApproved_questions(int approved_questions)
	{
		this.approved_questions = approved_questions;
	}

	public int getMonth()
	{
		return month;
	}

	public void setMonth(int month)
	{
		this.month = month;
	}

	/**
	 * Returns the live list, as getCategory_stat does.
	 */
	public ArrayList<RoundMe> getRound_me()
	{
		return round_me;
	}

	public void setRound_me(ArrayList<RoundMe> round_me)
	{
		this.round_me = round_me;
	}
}
