/*
 * Carries service URLs and game size settings as read from JSON, ignoring unknown properties, and
 * maps them to ORMLite columns.
 */
package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;

/**
 * No field is marked as an id, so ORMLite has no primary key here. Operations that find rows by
 * id, such as update or createOrUpdate, cannot be used with this class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Config
{
	/**
	 * Each URL is kept exactly as received, and it is null when the JSON omits it.
	 */
	@DatabaseField
	String statistics_url;
	@DatabaseField
	String push_registration_url;
	@DatabaseField
	String team_statistics_url;
	@DatabaseField
	String leaderboard_db_url;
	@DatabaseField
	String trivia_db_url;
	/**
	 * These are plain counts with no range check, and a missing JSON value leaves them at 0.
	 */
	@DatabaseField
	int number_of_rounds;
	@DatabaseField
	int number_of_players;

	public String getTeam_statistics_url()
	{
		return team_statistics_url;
	}

	public void setTeam_statistics_url(String team_statistics_url)
	{
		this.team_statistics_url = team_statistics_url;
	}

	public String getTrivia_db_url()
	{
		return trivia_db_url;
	}

	public void setTrivia_db_url(String trivia_db_url)
	{
		this.trivia_db_url = trivia_db_url;
	}

	public String getLeaderboard_db_url()
	{
		return leaderboard_db_url;
	}

	public void setLeaderboard_db_url(String leaderboard_db_url)
	{
		this.leaderboard_db_url = leaderboard_db_url;
	}

	public int getNumber_of_players()
	{
		return number_of_players;
	}

	public void setNumber_of_players(int number_of_players)
	{
		this.number_of_players = number_of_players;
	}

	public int getNumber_of_rounds()
	{
		return number_of_rounds;
	}

	public void setNumber_of_rounds(int number_of_rounds)
	{
		this.number_of_rounds = number_of_rounds;
	}
	public String getStatistics_url()
	{
		return statistics_url;
	}

	public void setStatistics_url(String statistics_url)
	{
		this.statistics_url = statistics_url;
	}

	public String getPush_registration_url()
	{
		return push_registration_url;
	}

	public void setPush_registration_url(String push_registration_url)
	{
		this.push_registration_url = push_registration_url;
	}
}
