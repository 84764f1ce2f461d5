/*
 * Holds a user's account as read from JSON, with unknown properties ignored, and as stored in an
 * ORMLite table keyed by id. save writes the selected background row before the account row,
 * because the account's background column holds only a reference to that row. convertToPlayer
 * copies a public profile subset into a Player. The remaining members are plain accessors, and
 * several boolean flags can be read through two getters that return the same field.
 */
package se.norsaria.fotbollskampen.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

/**
 * No constructor is declared, so Jackson and ORMLite create instances through the implicit
 * no-argument one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Account
{
	@DatabaseField
	String avatar;
	@DatabaseField
	Date date_joined;
	@DatabaseField
	String email;
	/**
	 * id is the primary key, so createOrUpdate in save updates the existing row with the same id
	 * instead of adding another.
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
	boolean update_team;
	/**
	 * Only the background's id is stored in this column. foreignAutoRefresh reloads the full
	 * FKBackground from its own table whenever an Account is queried.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	FKBackground selected_background;
	@DatabaseField
	String display_name;
	@DatabaseField
	String background;
	@DatabaseField
	String first_name;
	@DatabaseField
	String last_name;
	/**
	 * The whole list is stored as Java-serialized bytes, so every SocialAuth element must itself
	 * be Serializable or the write fails.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	ArrayList<SocialAuth> social_auth;
	@DatabaseField
	boolean is_premium;
	@DatabaseField
	String receipt;
	@DatabaseField
	boolean is_challenge_push_enabled;
	@DatabaseField
	boolean is_your_turn_push_enabled;
	@DatabaseField
	boolean is_reminder_push_enabled;
	@DatabaseField
	boolean is_session_completed_push_enabled;
	@DatabaseField
	boolean is_sound_disabled;
	@DatabaseField
	boolean is_comments_enabled;
	@DatabaseField
	Date premium_expiration_date;
	@DatabaseField
	boolean subscribe_to_newsletter;
	@DatabaseField
	String badge_image_name;

	public boolean isSubscribe_to_newsletter()
	{
		return subscribe_to_newsletter;
	}

	public void setSubscribe_to_newsletter(boolean subscribe_to_newsletter)
	{
		this.subscribe_to_newsletter = subscribe_to_newsletter;
	}

	/**
	 * Writes the background first so the row that the account's foreign column points at exists,
	 * then writes the account. Both writes use createOrUpdate, so saving the same objects again
	 * updates them rather than duplicating them.
	 */
	public static void save(Account account, Dao<Account, Long> accountDao, Dao<FKBackground, Long> backgroundDao)
	{
		try
		{
			backgroundDao.createOrUpdate(account.getSelected_background());
			accountDao.createOrUpdate(account);
		} catch (SQLException e)
		{
			// A failure is only printed, and the caller gets no signal. If the background write
			// throws, the account write is skipped because both share this try block.
			e.printStackTrace();
		}
	}

	/**
	 * Copies eight profile fields into a new Player. Player's badge_image_name and
	 * is_comments_enabled are not set, so they stay null and false even when the account has
	 * values. The Date is passed by reference, so both objects share it.
	 */
	public static Player convertToPlayer(Account account)
	{
		Player p = new Player();
		p.setAvatar(account.getAvatar());
		p.setBackground(account.getBackground());
		p.setDate_joined(account.getDate_joined());
		p.setDisplay_name(account.getDisplay_name());
		p.setId(account.getId());
		p.setIs_active(account.isIs_active());
		p.setTeam(account.getTeam());
		p.setUsername(account.getUsername());
		return p;
	}

	public Date getPremium_expiration_date()
	{
		return premium_expiration_date;
	}

	public void setPremium_expiration_date(Date premium_expiration_date)
	{
		this.premium_expiration_date = premium_expiration_date;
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
	 * This reader and the ones below it up to is_sound_disabled each have a matching isIs_ getter
	 * further down that returns the same field, so either spelling reads one value. is_premium and
	 * is_comments_enabled have only this form.
	 */
	public boolean is_challenge_push_enabled()
	{
		return is_challenge_push_enabled;
	}

	public boolean is_your_turn_push_enabled()
	{
		return is_your_turn_push_enabled;
	}

	public boolean is_reminder_push_enabled()
	{
		return is_reminder_push_enabled;
	}

	public boolean is_session_completed_push_enabled()
	{
		return is_session_completed_push_enabled;
	}

	public boolean is_active()
	{
		return is_active;
	}

	public boolean is_sound_disabled()
	{
		return is_sound_disabled;
	}

	public boolean is_premium()
	{
		return is_premium;
	}

	public void setIs_premium(boolean is_premium)
	{
		this.is_premium = is_premium;
	}

	public boolean isUpdate_team()
	{
		return update_team;
	}

	public void setUpdate_team(boolean update_team)
	{
		this.update_team = update_team;
	}

	public boolean isIs_sound_disabled()
	{
		return is_sound_disabled;
	}

	public void setIs_sound_disabled(boolean is_sound_disabled)
	{
		this.is_sound_disabled = is_sound_disabled;
	}

	public boolean isIs_active()
	{
		return is_active;
	}

	public void setIs_active(boolean is_active)
	{
		this.is_active = is_active;
	}

	/**
	 * Returns the primary key that save uses to find an existing row.
	 */
	public int getId()
	{
		return id;
	}

	/**
	 * Changing the id before save makes createOrUpdate target a different row, since id is the
	 * key.
	 */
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

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public boolean isIs_challenge_push_enabled()
	{
		return is_challenge_push_enabled;
	}

	public void setIs_challenge_push_enabled(boolean is_challenge_push_enabled)
	{
		this.is_challenge_push_enabled = is_challenge_push_enabled;
	}

	public boolean isIs_your_turn_push_enabled()
	{
		return is_your_turn_push_enabled;
	}

	public void setIs_your_turn_push_enabled(boolean is_your_turn_push_enabled)
	{
		this.is_your_turn_push_enabled = is_your_turn_push_enabled;
	}

	public boolean isIs_reminder_push_enabled()
	{
		return is_reminder_push_enabled;
	}

	public void setIs_reminder_push_enabled(boolean is_reminder_push_enabled)
	{
		this.is_reminder_push_enabled = is_reminder_push_enabled;
	}

	public boolean isIs_session_completed_push_enabled()
	{
		return is_session_completed_push_enabled;
	}

	public void setIs_session_completed_push_enabled(boolean is_session_completed_push_enabled)
	{
		this.is_session_completed_push_enabled = is_session_completed_push_enabled;
	}

	public FKBackground getSelected_background()
	{
		return selected_background;
	}

	public void setSelected_background(FKBackground selected_background)
	{
		this.selected_background = selected_background;
	}

	public String getDisplay_name()
	{
		return display_name;
	}

	public void setDisplay_name(String display_name)
	{
		this.display_name = display_name;
	}

	public String getBackground()
	{
		return background;
	}

	public void setBackground(String background)
	{
		this.background = background;
	}

	public String getFirst_name()
	{
		return first_name;
	}

	public void setFirst_name(String first_name)
	{
		this.first_name = first_name;
	}

	public String getLast_name()
	{
		return last_name;
	}

	public void setLast_name(String last_name)
	{
		this.last_name = last_name;
	}

	public ArrayList<SocialAuth> getSocial_auth()
	{
		return social_auth;
	}

	public void setSocial_auth(ArrayList<SocialAuth> social_auth)
	{
		this.social_auth = social_auth;
	}

	public String getReceipt()
	{
		return receipt;
	}

	public void setReceipt(String receipt)
	{
		this.receipt = receipt;
	}
}
