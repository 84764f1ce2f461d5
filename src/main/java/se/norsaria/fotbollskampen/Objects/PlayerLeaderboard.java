package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;

/**
 * One stored leaderboard entry, linking a Player to their placement and rating.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayerLeaderboard
{
	/**
	 * The database assigns this key when the row is created. It is not the player's id.
	 */
	@DatabaseField(generatedId = true)
	int id;
	@DatabaseField
	int placement;
	/**
	 * The server sends the player under the JSON key "object".
	 */
	@JsonProperty("object")
	@DatabaseField(foreign = true,foreignAutoRefresh = true)
	Player player;
	@DatabaseField
	int rating;
	@DatabaseField
	int matches_played;
	@DatabaseField
	boolean is_me;

	/**
	 * Array form; wraps the array as a list and delegates to the collection overload.
	 */
	public static void save(PlayerLeaderboard[] leaderboard, Dao<PlayerLeaderboard, Long> PLDao, Dao<Player, Long> playerDao, Dao<Level, Long> levelDao)
	{
		save(Arrays.asList(leaderboard), PLDao, playerDao, levelDao);
	}

	/**
	 * Each entry has its own try block, so one failing entry is printed and skipped while the rest
	 * are still saved. The Player is written before the entry so the foreign id resolves, and a
	 * player has one stored entry.
	 */
	public static void save(Collection<PlayerLeaderboard> pleaderboard, Dao<PlayerLeaderboard, Long> PLDao, Dao<Player, Long> playerDao, Dao<Level, Long> levelDao)
	{
		for (PlayerLeaderboard pl : pleaderboard)
		{
			try
			{
				Player.save(pl.player, playerDao, levelDao);
				// The player's stored entry keeps its key, so a refresh updates it instead of adding one.
				PlayerLeaderboard stored = PLDao.queryBuilder().where().eq("player_id", pl.player).queryForFirst();
				if (stored != null) pl.id = stored.id;
				PLDao.createOrUpdate(pl);
			} catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
	}

	public int getPlacement()
	{
		return placement;
	}

	public void setPlacement(int placement)
	{
		this.placement = placement;
	}

	public Player getPlayer()
	{
		return player;
	}

	public void setPlayer(Player player)
	{
		this.player = player;
	}

	public int getMatches_played()
	{
		return matches_played;
	}

	public void setMatches_played(int matches_played)
	{
		this.matches_played = matches_played;
	}

	public boolean isIs_me()
	{
		return is_me;
	}

	public void setIs_me(boolean is_me)
	{
		this.is_me = is_me;
	}

	public int getRating()
	{
		return rating;
	}

	public void setRating(int rating)
	{
		this.rating = rating;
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
