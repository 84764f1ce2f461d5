/*
 * Stores one user's statistics for five time spans in a single ORMLite row keyed by userId, with
 * unknown JSON properties ignored on read.
 */
package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CategoryData
{
	/**
	 * Each span is written as Java-serialized bytes of the whole PlayerStatistics. That class's
	 * own column annotations therefore do not shape these columns, and its fields must stay
	 * serialization-compatible with rows already stored.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	PlayerStatistics forever;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	PlayerStatistics season;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	PlayerStatistics month;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	PlayerStatistics week;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	PlayerStatistics year;
	/**
	 * This is the primary key, so a table holds at most one row per user id.
	 */
	@DatabaseField(id = true)
	int userId;

	public int getUserId()
	{
		return userId;
	}

	public void setUserId(int userId)
	{
		this.userId = userId;
	}

	public PlayerStatistics getForever()
	{
		return forever;
	}

	public void setForever(PlayerStatistics forever)
	{
		this.forever = forever;
	}

	public PlayerStatistics getSeason()
	{
		return season;
	}

	public void setSeason(PlayerStatistics season)
	{
		this.season = season;
	}

	public PlayerStatistics getMonth()
	{
		return month;
	}

	public void setMonth(PlayerStatistics month)
	{
		this.month = month;
	}

	public PlayerStatistics getWeek()
	{
		return week;
	}

	public void setWeek(PlayerStatistics week)
	{
		this.week = week;
	}

	public PlayerStatistics getYear()
	{
		return year;
	}

	public void setYear(PlayerStatistics year)
	{
		this.year = year;
	}
}
