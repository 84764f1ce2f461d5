/*
 * Holds the public profile of a user, stored in an ORMLite table keyed by id. It is filled either
 * from JSON, with unknown properties ignored, or by Account.convertToPlayer. It is Serializable,
 * and save writes it with createOrUpdate, so a player with a known id is updated in place.
 */
package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Player implements Serializable
{
	@DatabaseField
	String avatar;
	/**
	 * Account.convertToPlayer does not fill this field, so converted players keep false here and
	 * null in badge_image_name.
	 */
	@DatabaseField
	boolean is_comments_enabled;
	@DatabaseField
	String badge_image_name;
	@DatabaseField
	Date date_joined;
	/**
	 * This is the primary key, and PlayerLeaderboard rows reference players through it.
	 */
	@DatabaseField(id = true)
	int id;
	@DatabaseField
	boolean is_active;
	@DatabaseField
	String username;
	@DatabaseField
	int team;
	@DatabaseField
	String background;
	@DatabaseField
	String display_name;

	/**
	 * Inserts or updates the row by id. An SQLException is printed and swallowed, so callers such
	 * as PlayerLeaderboard.save carry on as if the row was written.
	 */
	public static void save(Player player, Dao<Player, Long> playerDao, Dao<Level, Long> levelDao)
	{
		try
		{
			playerDao.createOrUpdate(player);
		} catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	public String getBadge_image_name()
	{
		return badge_image_name;
	}

	public void setBadge_image_name(String badge_image_name)
	{
		this.badge_image_name = badge_image_name;
	}

	public boolean is_comments_enabled()
	{
		return is_comments_enabled;
	}

	public void setIs_comments_enabled(boolean is_comments_enabled)
	{
		this.is_comments_enabled = is_comments_enabled;
	}

	/**
	 * is_active() and isIs_active() both read the same field.
	 */
	public boolean is_active()
	{
		return is_active;
	}

	public boolean isIs_active()
	{
		return is_active;
	}

	public void setIs_active(boolean is_active)
	{
		this.is_active = is_active;
	}

	public String getBackground()
	{
		return background;
	}

	public void setBackground(String background)
	{
		this.background = background;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getAvatar()
	{
		return avatar;
	}

	public void setAvatar(String avatar)
	{
		this.avatar = avatar;
	}

	public String getDisplay_name()
	{
		return display_name;
	}

	public void setDisplay_name(String display_name)
	{
		this.display_name = display_name;
	}

	public Date getDate_joined()
	{
		return date_joined;
	}

	public void setDate_joined(Date date_joined)
	{
		this.date_joined = date_joined;
	}

	public int getTeam()
	{
		return team;
	}

	public void setTeam(int team)
	{
		this.team = team;
	}


}
