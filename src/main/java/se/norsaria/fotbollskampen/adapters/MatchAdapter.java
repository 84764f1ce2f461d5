/*
 * Renders each game session as one list row and groups rows into sections, with a header drawn on
 * the row where each section starts. setData supplies the sessions and the section starts. getView
 * works out the header and the rounded background from those sections. It then sorts the session's
 * players into me and the opponent by the stored user id, and loads the opponent's badge, avatar
 * and team logo from the local player and team tables. Finally it fills the row according to the
 * session's state context. prefs, context and both DAOs must be assigned before the first getView,
 * because every row reads them.
 */
package se.norsaria.fotbollskampen.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.squareup.picasso.Picasso;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import se.norsaria.fotbollskampen.Objects.Guess;
import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.Objects.PlayerServer;
import se.norsaria.fotbollskampen.Objects.Session;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.R;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;

public class MatchAdapter extends BaseAdapter {

    /**
     * Supplies userId(), the id that marks which of a session's players is the local user.
     */
    FKPreferences_ prefs;

    protected Context context;

    /**
     * Looked up by the opponent's team id to fetch the small team logo; playerDao turns each
     * session player's id into a local Player.
     */
    protected Dao<Team, Long> baseTeamDao;
    protected Dao<Player, Long> playerDao;

    /**
     * Server-side records of the two sides of the row being drawn; they are reassigned in every
     * getView, so they only hold the latest row's players.
     */
    private PlayerServer myPlayerServer;
    private PlayerServer opPlayerServer;

    /**
     * Each pair is a list position and the string resource for the header drawn above that row; a
     * section start one past a row also marks that row as the end of the previous section.
     */
    ArrayList<Pair<Integer, Integer>> sections = new ArrayList<Pair<Integer, Integer>>();

    /**
     * Attached only to the cross icon of the header whose text is GAME_LIST_ENDED_SECTION; while
     * it is null the cross gets no listener.
     */
    private View.OnClickListener clearHistoryListener = null;

	public void setOnClearHistoryListener(View.OnClickListener listener) {
		this.clearHistoryListener = listener;
	}

    /**
     * Keeps both lists by reference, so later changes to the caller's lists show up here; the
     * positions in sectionsData are matched against row positions in items.
     */
    public void setData(ArrayList<Session> items , ArrayList<Pair<Integer, Integer>> sectionsData) {
        this.items = items;
        this.sections = sectionsData;
    }

    private ArrayList<Session> items = new ArrayList<Session>();

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Session getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the id does not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
		// A new row inflates the layout and caches its child views in a ViewHolder tag; a recycled
		// row reuses that holder, so each view set below must be set on every call or it keeps the
		// earlier row's state.
		if (convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(R.layout.layout_matchitem, parent, false);
			viewHolder = new ViewHolder();
			convertView.setTag(viewHolder);

			viewHolder.round = (TextView) convertView.findViewById(R.id.matchid);
			viewHolder.opponent = (TextView) convertView.findViewById(R.id.opponent);
			viewHolder.score = (TextView) convertView.findViewById(R.id.score);
			viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			viewHolder.time = (TextView) convertView.findViewById(R.id.time);
			viewHolder.header= (TextView) convertView.findViewById(R.id.item_header_text);

            viewHolder.activeHolder= (LinearLayout) convertView.findViewById(R.id.activeHolder);
            viewHolder.historyHolder= (LinearLayout) convertView.findViewById(R.id.historyHolder);

            viewHolder.historyMatchStatus= (TextView) convertView.findViewById(R.id.historyMatchStatus);
            viewHolder.historyVersus= (TextView) convertView.findViewById(R.id.historyVersus);

            viewHolder.rootRelative = (RelativeLayout) convertView.findViewById(R.id.rootRelative);
            viewHolder.win_star = (ImageView) convertView.findViewById(R.id.star);

            viewHolder.headerHolder = (RelativeLayout) convertView.findViewById(R.id.headerHolder);
            viewHolder.cross = (ImageView) convertView.findViewById(R.id.cross);
            viewHolder.newComment = (TextView) convertView.findViewById(R.id.newComment);
            viewHolder.banner = (ImageView) convertView.findViewById(R.id.banner);

            viewHolder.teamimg = (ImageView) convertView.findViewById(R.id.smallTeam);

        }else{
            viewHolder = (ViewHolder)convertView.getTag();
        }


		// hasSet records whether this row starts a section; isRounded records whether it closes
		// one.
		boolean hasSet = false;
		boolean isRounded = false;

		// With sections (0, A) and (3, GAME_LIST_ENDED_SECTION) and five items, row 0 shows header
		// A and row 3 shows the ended header with its cross. Row 2 gets the rounded bottom because
		// row 3 starts a section, and row 4 gets it because it is the last item.
		for (int i = 0; i < sections.size(); i++) {
			if (position == sections.get(i).first) {
				hasSet = true;
				viewHolder.headerHolder.setVisibility(View.VISIBLE);
				viewHolder.cross.setVisibility((sections.get(i).second == R.string.GAME_LIST_ENDED_SECTION) ? View.VISIBLE : View.GONE);
				viewHolder.header.setText(sections.get(i).second);
				if (sections.get(i).second == R.string.GAME_LIST_ENDED_SECTION) {
					viewHolder.cross.setOnClickListener(clearHistoryListener);
				}
			}

			// The last-item test sits inside the loop, so with an empty section list no row gets
			// the rounded background, the last one included.
			if (position+1 == sections.get(i).first || position == items.size()-1) {
				isRounded = true;
			}
		}

		// Hidden explicitly because a recycled row may still show a header from its earlier
		// position.
		if (!hasSet) {
			viewHolder.headerHolder.setVisibility(View.GONE);
		}

        if (isRounded) {
            viewHolder.rootRelative.setBackgroundResource(R.drawable.list_item_background_bottomround);
        }else{
            viewHolder.rootRelative.setBackgroundResource(R.drawable.list_item_background);
        }




        Session thisSession = getItem(position);
        Player myPlayer = null;
        Player opponentPlayer = null;

        boolean win = false;
        boolean draw = false;

        boolean meWalkover = false;
        boolean opWalkover = false;

        // Clears any background the avatar view carried from a recycled row.
        viewHolder.avatar.setBackgroundResource(0);

        // The player whose id equals the stored user id is treated as me and every other player as
        // the opponent. With more than two players, the last non-matching one wins. The server
        // records are kept in fields for the score and WAITING code below, cleared for each row.
        myPlayerServer = null;
        opPlayerServer = null;
        for (PlayerServer s : items.get(position).getPlayers()) {
            Log.e("", "player: " + s.getId());
            // A player state of 3 sets the walkover flag for that side; a later player on the same
            // side overwrites the flag.
            if (s.getId() == prefs.userId().get()) {
                if (s.getState() == 3) {
                    meWalkover = true;
                } else {
                    meWalkover = false;
                }

                try {
                    myPlayerServer = s;
                    // A SQLException is only printed and leaves myPlayer null, so both score
                    // branches below skip the local side.
                    myPlayer = playerDao.queryForId((long) s.getId());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {

                if (s.getState() == 3) {
                    opWalkover = true;
                } else {
                    opWalkover = false;
                }

                try {
                    opPlayerServer = s;
                    // A failed query leaves opponentPlayer null, which sends the row to the
                    // random-player texts further down.
                    opponentPlayer = playerDao.queryForId((long) s.getId());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

		// The count badge shows the number of unread comments and is hidden at zero or below.
		if (items.get(position).getUnread_comments() > 0) {
            viewHolder.newComment.setVisibility(View.VISIBLE);
            viewHolder.newComment.setText(String.valueOf(items.get(position).getUnread_comments()));
        } else {
            viewHolder.newComment.setVisibility(View.GONE);
        }

        if (opponentPlayer != null) {
            Log.e("", "opponentplayer!=null");

            // Each of the three named badge levels loads its own banner drawable into the same
            // view; a null badge hides the banner.
            if (opponentPlayer.getBadge_image_name() != null) {
                viewHolder.banner.setVisibility(View.VISIBLE);
                if (opponentPlayer.getBadge_image_name().equals("PremiumLevel1")) {
                    Picasso.with(context).load(R.drawable.banner1).into(viewHolder.banner);
                } else if (opponentPlayer.getBadge_image_name().equals("PremiumLevel2")) {
                    Picasso.with(context).load(R.drawable.banner2).into(viewHolder.banner);
                } else if (opponentPlayer.getBadge_image_name().equals("PremiumLevel3")) {
                    Picasso.with(context).load(R.drawable.banner3).into(viewHolder.banner);
                }
            } else {
                viewHolder.banner.setVisibility(View.GONE);
            }

            // Sets the placeholder at once, so a recycled avatar does not keep the earlier row's
            // image while Picasso loads.
            viewHolder.avatar.setImageResource(R.drawable.ic_container);

            if (opponentPlayer.getAvatar() != null) {
                // An avatar path containing team_logotypes is drawn uncropped and the small team
                // logo is hidden; any other avatar is circle-cropped and shown with the logo of
                // the opponent's team.
                if (opponentPlayer.getAvatar().contains("team_logotypes")) {

                    Picasso.with(context)
                            .load(opponentPlayer.getAvatar())
                            .error(R.drawable.ic_container)
                            .into(viewHolder.avatar);

                    viewHolder.teamimg.setVisibility(View.GONE);
                } else {
                    Picasso.with(context)
                            .load(opponentPlayer.getAvatar())
                            .transform(new CropCircleTransformation())
                            .error(R.drawable.ic_container)
                            .into(viewHolder.avatar);

                    try {

                        viewHolder.teamimg.setVisibility(View.VISIBLE);
                        // A team id with no local team row gets the placeholder logo; a query
                        // error is printed and leaves teamimg visible.
                        Team team = baseTeamDao.queryForId((long) opponentPlayer.getTeam());
                        if (team == null) {
                            Picasso.with(context)
                                    .load(R.drawable.ic_container)
                                    .into(viewHolder.teamimg);
                        } else {
                            Picasso.with(context)
                                    .load(team.getLogo())
                                    .error(R.drawable.ic_container)
                                    .into(viewHolder.teamimg);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                viewHolder.teamimg.setVisibility(View.GONE);
                Picasso.with(context)
                        .load(R.drawable.ic_container)
                        .into(viewHolder.avatar);
            }

        } else {
            viewHolder.banner.setVisibility(View.GONE);
            viewHolder.teamimg.setVisibility(View.GONE);
            Picasso.with(context)
                    .load(R.drawable.ic_container)
                    .into(viewHolder.avatar);
        }
		// state_context chooses the row layout: YOU, OPPONENT, CHALLENGE and WAITING use the
		// active holder, and ENDED uses the history holder. A null value throws, as a switch on a
		// null String does.
		switch (thisSession.getState_context()){
			case "YOU":
				// A session still waiting for its opponent stops after this waiting setup. Any other
				// YOU continues into OPPONENT.
				if (thisSession.getState().equals("waiting for players")){
                    viewHolder.activeHolder.setVisibility(View.VISIBLE);
					viewHolder.historyHolder.setVisibility(View.GONE);

                    viewHolder.score.setVisibility(View.GONE);
                    viewHolder.time.setVisibility(View.GONE);
                    viewHolder.round.setVisibility(View.GONE);
									viewHolder.opponent.setText(context.getString(R.string.GAME_SCOREBOARD_WAITING_FOR_OPPONENT_BUTTON_TITLE));
					break;
					}
				// falls through to OPPONENT
			case "OPPONENT":
				viewHolder.activeHolder.setVisibility(View.VISIBLE);
				viewHolder.historyHolder.setVisibility(View.GONE);
                viewHolder.time.setVisibility(View.VISIBLE);

                viewHolder.score.setVisibility(View.VISIBLE);
                viewHolder.round.setVisibility(View.VISIBLE);

                try {

                    // A null round list throws here and is caught, so the row falls back to round
                    // 1; otherwise the round shown is the count of generated rounds.
                    Log.e("","round: " + thisSession.getGenerated_rounds().size());

                    viewHolder.round.setText(context.getString(R.string.GAME_SCOREBOARD_ROUND_TITLE) + " " + String.valueOf(thisSession.getGenerated_rounds().size()));

                }catch (NullPointerException e){
                    viewHolder.round.setText(context.getString(R.string.GAME_SCOREBOARD_ROUND_TITLE) + " 1");
                }

                try {
                    // Only when both sides are known is the score built from both display names
                    // and the opponent name taken from the player table.
                    if (myPlayer != null && opponentPlayer != null) {

                        int myscore = items.get(position).getScores(myPlayer.getId());
                        int opscore;
                        int i = 0, y = 0;

                        // i and y count the guess phases of me and of the opponent; the loops only
                        // count and do not read the guesses.
                        for (ArrayList<Guess> fase : myPlayerServer.getGuesses()) {
                            i++;
                        }

                        if (opPlayerServer!=null) {
                            for (ArrayList<Guess> fase : opPlayerServer.getGuesses()) {
                                y++;
                            }
                        }

                        // When the opponent has more phases, the opponent score comes from the
                        // overload that also takes my phase count. With my 2 phases against the
                        // opponent's 3, this calls getScores(opponentId, 2); with 3 against 3 it
                        // calls the one-argument form.
                        if (y > i) {
                            opscore = items.get(position).getScores(opponentPlayer.getId(), i);
                        } else {
                            opscore = items.get(position).getScores(opponentPlayer.getId());
                        }


                        Spannable wordtoSpan = new SpannableString(myPlayer.getDisplay_name() + " " + myscore + " - " + opscore + " " + opponentPlayer.getDisplay_name());

                        // Colours the middle scores. For "Anna 3 - 12 Bo", start is 4 + 1 = 5 and
                        // end is 5 + 1 + 3 + 2 = 11, which covers "3 - 12".
                        int start = myPlayer.getDisplay_name().length() + 1;
                        int end = start + String.valueOf(myscore).length() + 3 + String.valueOf(opscore).length();


                        wordtoSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.quiz_green)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        viewHolder.score.setText(wordtoSpan);
                        viewHolder.opponent.setText(opponentPlayer.getDisplay_name());
                    }

                    // With no known opponent, the score shows the local player's score against 0
                    // followed by the random-player title.
                    if (opponentPlayer == null) {

                        if (items.size() > position) {
                            if (myPlayer != null) {
                                int myscore = items.get(position).getScores(myPlayer.getId());
                                Spannable wordtoSpan = new SpannableString(myPlayer.getDisplay_name() + " " + myscore + " - 0 " + context.getString(R.string.RANDOM_PLAYER_TITLE));
                                int start = myPlayer.getDisplay_name().length() + 1;
                                // The 4 covers the digits' trailing " - 0": for "Anna 3 - 0 ...",
                                // start 5 and end 5 + 1 + 4 = 10 cover "3 - 0".
                                int end = start + String.valueOf(myscore).length() + 4;

                                wordtoSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.quiz_green)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                viewHolder.score.setText(wordtoSpan);
                            }
                        }

                        viewHolder.opponent.setText(R.string.RANDOM_PLAYER_TITLE);
                    }
                }catch (NullPointerException e){
                    e.printStackTrace();
                }

                // Short age form, such as 5m, from the session's update time.
                viewHolder.time.setText(getTimeDiffString(thisSession.getUpdated(), false));




				break;
			case "CHALLENGE":
				viewHolder.activeHolder.setVisibility(View.VISIBLE);
				viewHolder.historyHolder.setVisibility(View.GONE);

                viewHolder.score.setVisibility(View.VISIBLE);
                viewHolder.time.setVisibility(View.VISIBLE);
                viewHolder.round.setVisibility(View.VISIBLE);

				// CHALLENGE puts the accept prompt in the round slot, the long age text in the
				// score slot and the short age in the time slot.
				viewHolder.round.setText(R.string.GAME_LIST_CHALLENGE_CELL_ACCEPT);
				viewHolder.score.setText(getTimeDiffString(thisSession.getUpdated(), true));
				viewHolder.time.setText(getTimeDiffString(thisSession.getUpdated(), false));

				if (opponentPlayer != null) {
					viewHolder.opponent.setText(opponentPlayer.getDisplay_name());
				}

				break;
			case "WAITING":
				viewHolder.activeHolder.setVisibility(View.VISIBLE);
				viewHolder.historyHolder.setVisibility(View.GONE);

                viewHolder.score.setVisibility(View.GONE);
                viewHolder.time.setVisibility(View.VISIBLE);
                viewHolder.round.setVisibility(View.VISIBLE);

				viewHolder.round.setText(R.string.GAME_LIST_CHALLENGE_CELL_YOU_CHALLENGED);
				viewHolder.score.setText(getTimeDiffString(thisSession.getUpdated(), true));

                boolean declined = false;

                // An opponent record with status 2 adds the declined string after the opponent's
                // name; with no opponent row, the random-player title is shown instead.
                if (opPlayerServer != null && opPlayerServer.getStatus()==2) declined = true;

				if (opponentPlayer != null) {
					viewHolder.opponent.setText(opponentPlayer.getDisplay_name() + ((declined) ?  context.getString(R.string.GAME_LIST_CHALLENGE_CELL_DECLINED, "") : ""));
				} else {
					viewHolder.opponent.setText(context.getString(R.string.RANDOM_PLAYER_TITLE));
				}

				break;
			case "ENDED":

                // A result above zero is a win, below zero a loss, and exactly zero a draw.
                if (thisSession.getResult() > 0) {
                    win = true;
                } else if (thisSession.getResult() < 0) {
                    win = false;
                } else {
                    draw = true;
                }

				viewHolder.historyHolder.setVisibility(View.VISIBLE);
				viewHolder.activeHolder.setVisibility(View.GONE);
                viewHolder.time.setVisibility(View.GONE);



                // Any walkover flag overrides the result: the row then shows a win, with the star,
                // only when the opponent's flag is set. With result 5 and only meWalkover set, the
                // row reads as a loss; with both flags set, it reads as a win.
                if (!meWalkover && !opWalkover) {
                    if (draw){
                        viewHolder.historyMatchStatus.setText(R.string.GAME_LIST_ENDED_CELL_DRAW_OUTCOME);
                        viewHolder.win_star.setVisibility(View.GONE);
                        viewHolder.historyMatchStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    }else{
                        viewHolder.historyMatchStatus.setText((win) ? R.string.GAME_LIST_ENDED_CELL_WON_OUTCOME : R.string.GAME_LIST_ENDED_CELL_LOSS_OUTCOME);
                        viewHolder.win_star.setVisibility((win) ? View.VISIBLE : View.GONE);
                        viewHolder.historyMatchStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    }
                }else{
                    Log.e("", "walkover");
                    viewHolder.historyMatchStatus.setText((opWalkover) ? R.string.GAME_LIST_ENDED_CELL_WON_OUTCOME : R.string.GAME_LIST_ENDED_CELL_LOSS_OUTCOME);
                    viewHolder.win_star.setVisibility((opWalkover) ? View.VISIBLE : View.GONE);
                    viewHolder.historyMatchStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }




				// The against text takes the opponent's name, or the random-player title when no
				// opponent row was found.
				if (opponentPlayer != null) {
					viewHolder.historyVersus.setText(context.getString(R.string.GAME_LIST_ENDED_CELL_AGAINST_TITLE, opponentPlayer.getDisplay_name()));
				} else {
					viewHolder.historyVersus.setText(context.getString(R.string.GAME_LIST_ENDED_CELL_AGAINST_TITLE, context.getString(R.string.RANDOM_PLAYER_TITLE)));
				}

				break;
		}

		return convertView;
    }

    /**
     * updated is in seconds, matching currentTime divided by 1000, and 0 gives an empty string.
     * The unit is chosen by the absolute difference and the value is truncated: 7300 s gives 2h,
     * 90 s gives 1m and 45 s gives 45s. A future time gives a negative value, such as -2h for
     * -7300 s. With longText, the same number goes into the HOURS_AGO, MINUTES_AGO or SECONDS_AGO
     * format string.
     */
    protected String getTimeDiffString( long updated, boolean longText) {
        if(updated == 0) {
            return "";
        } else {
            try {
                long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;
                long timeDiff = currentTime - updated;

                String strTime = "";
                if (Math.abs(timeDiff) >= 3600) {
                    strTime = (longText) ? context.getString(R.string.HOURS_AGO, TimeUnit.SECONDS.toHours(timeDiff)) : TimeUnit.SECONDS.toHours(timeDiff) +"h";
                } else if (Math.abs(timeDiff) >= 60) {
                    strTime = (longText) ? context.getString(R.string.MINUTES_AGO, TimeUnit.SECONDS.toMinutes(timeDiff)) :  TimeUnit.SECONDS.toMinutes(timeDiff) + "m";
                } else {
                    strTime =(longText) ? context.getString(R.string.SECONDS_AGO, timeDiff) : timeDiff + "s";
                }
                return strTime;
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    /**
     * Hides the unread-comment badge in the given row view; the next getView for that row shows it
     * again if its session still has unread comments.
     */
    public void resetCount(View view) {
        view.findViewById(R.id.newComment).setVisibility(View.GONE);

    }

    /**
     * Holds the child views of one inflated row, looked up once and reused through the view tag.
     */
    static protected class ViewHolder {
        TextView header, round, opponent, score, time, newComment;
        ImageView avatar, win_star, cross, banner, teamimg;
		RelativeLayout rootRelative,headerHolder;
        LinearLayout activeHolder, historyHolder;
        TextView historyMatchStatus, historyVersus;
    }
}
