/*
 * Part of the stand-in for the game's servers (see GameServer): the statistics service that the
 * session server's config/ names (statistics_url, team_statistics_url). It computes a player's
 * CategoryData and a team's TeamCategoryData JSON, and the leaderboard rows of lb.db, from the
 * finished matches the stand-in keeps.
 */
package standin;

import java.time.ZonedDateTime;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.GameServer.Acc;
import standin.GameServer.Guess;
import standin.GameServer.Match;
import standin.GameServer.Seat;
import standin.GameServer.Team;

final class Statistics {

    static final int WEEK = 0, MONTH = 1, YEAR = 2, SEASON = 3, FOREVER = 4;

    private Statistics() {
    }

    /** One finished match as one of its players saw it. */
    static final class Played {
        Match match;
        Seat me, op;
        int result, points, correct;
    }

    static List<Played> played(GameServer s, int user) {
        List<Played> out = new ArrayList<>();
        for (Match m : s.matches.values()) {
            Seat me = s.seat(m, user);
            if (!m.finished || me == null || me.status != 1) {
                continue;
            }
            Played p = new Played();
            p.match = m;
            p.me = me;
            p.op = m.seats.stream().filter(x -> x != me).findFirst().orElse(null);
            int[] o = GameServer.outcome(m, user);
            p.result = o[0];
            p.points = o[1];
            p.correct = GameServer.correct(me);
            out.add(p);
        }
        out.sort(Comparator.comparingLong(p -> p.match.completed));
        return out;
    }

    static int points(GameServer s, int user, int period) {
        return played(s, user).stream().filter(p -> GameServer.inPeriod(p.match.completed, period)).mapToInt(p -> p.points).sum();
    }

    /** CategoryData: {forever, season, year, month, week} of PlayerStatistics. */
    static Map<String, Object> player(GameServer s, Acc a) {
        return GameServer.obj("forever", playerPeriod(s, a, FOREVER), "season", playerPeriod(s, a, SEASON),
                "year", playerPeriod(s, a, YEAR), "month", playerPeriod(s, a, MONTH), "week", playerPeriod(s, a, WEEK));
    }

    private static Map<String, Object> playerPeriod(GameServer s, Acc a, int period) {
        List<Played> list = new ArrayList<>();
        for (Played p : played(s, a.id)) {
            if (GameServer.inPeriod(p.match.completed, period)) {
                list.add(p);
            }
        }
        int scores = 0, won = 0, lost = 0, drawn = 0, drops = 0, perfect = 0, best = 0, bestCorrect = 0;
        int winRun = 0, loseRun = 0, longestWin = 0, longestLose = 0;
        Map<Integer, int[]> byCategory = new LinkedHashMap<>();
        s.cats.keySet().forEach(c -> byCategory.put(c, new int[2]));
        for (Played p : list) {
            scores += p.points;
            best = Math.max(best, p.points);
            bestCorrect = Math.max(bestCorrect, p.correct);
            if (p.correct == GameServer.ROUNDS * GameServer.QUESTIONS) {
                perfect++;
            }
            if (p.result > 0) {
                won++;
                winRun++;
                loseRun = 0;
            } else if (p.result < 0) {
                lost++;
                loseRun++;
                winRun = 0;
                if (p.result == -2) {
                    drops++;
                }
            } else {
                drawn++;
                winRun = 0;
                loseRun = 0;
            }
            longestWin = Math.max(longestWin, winRun);
            longestLose = Math.max(longestLose, loseRun);
            for (int i = 0; i < p.me.guesses.size() && i < p.match.rounds.size(); i++) {
                int[] c = byCategory.computeIfAbsent(p.match.rounds.get(i).cat, k -> new int[2]);
                for (Guess g : p.me.guesses.get(i)) {
                    c[0]++;
                    c[1] += g.correct;
                }
            }
        }
        List<Object> categoryStat = new ArrayList<>();
        byCategory.forEach((id, c) -> categoryStat.add(GameServer.obj("id", id, "total_questions", c[0], "correct_answers", c[1])));
        ZonedDateTime now = ZonedDateTime.now(GameServer.ZONE);
        return GameServer.obj("id", a.id * 10 + period, "user_id", a.id, "team_id", a.team, "displayname", a.displayName,
                "scores", scores, "won_games", won, "lost_games", lost, "drawn_games", drawn, "drops", drops,
                "perfect_games", perfect, "current_winning_streak", winRun, "longest_winning_streak", longestWin,
                "current_losing_streak", loseRun, "longest_losing_streak", longestLose, "highest_score", best,
                "highest_points", best, "highest_correct_answers", bestCorrect, "approved_questions", 0,
                "num_approved_questions", 0, "week", now.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR),
                "month", now.getMonthValue(), "year", now.getYear(), "updated_at", System.currentTimeMillis() / 1000,
                "round_me", ranking(s, period), "category_stat", categoryStat);
    }

    /** Every player ranked by points in the period: {rank, user_id, displayname, scores}. */
    static List<Object> ranking(GameServer s, int period) {
        List<Acc> all = new ArrayList<>(s.accounts.values());
        Map<Integer, Integer> pts = new LinkedHashMap<>();
        all.forEach(a -> pts.put(a.id, points(s, a.id, period)));
        all.sort(Comparator.comparingInt((Acc a) -> -pts.get(a.id)).thenComparingInt(a -> a.id));
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            Acc a = all.get(i);
            out.add(GameServer.obj("rank", i + 1, "user_id", a.id, "displayname", a.displayName, "scores", pts.get(a.id)));
        }
        return out;
    }

    /** TeamCategoryData: {forever, year, month, week} of TeamStatistics. */
    static Map<String, Object> team(GameServer s, Team t) {
        return GameServer.obj("forever", teamPeriod(s, t, FOREVER), "year", teamPeriod(s, t, YEAR),
                "month", teamPeriod(s, t, MONTH), "week", teamPeriod(s, t, WEEK));
    }

    /** {won, lost, drawn, scores, drops} of one team's players in matches of the period, by opponent team (key 0: all). */
    static Map<Integer, int[]> teamRecord(GameServer s, int team, int period) {
        Map<Integer, int[]> byOpponent = new LinkedHashMap<>();
        byOpponent.put(0, new int[5]);
        for (Match m : s.matches.values()) {
            if (!m.finished || !GameServer.inPeriod(m.completed, period)) {
                continue;
            }
            for (Seat me : m.seats) {
                if (me.team != team || me.status != 1) {
                    continue;
                }
                Seat op = m.seats.stream().filter(x -> x != me).findFirst().orElse(null);
                int[] o = GameServer.outcome(m, me.id);
                List<int[]> rows = new ArrayList<>();
                rows.add(byOpponent.get(0));
                if (op != null && op.team != 0) {
                    rows.add(byOpponent.computeIfAbsent(op.team, k -> new int[5]));
                }
                for (int[] r : rows) {
                    r[o[0] > 0 ? 0 : o[0] < 0 ? 1 : 2]++;
                    r[3] += o[1];
                    if (o[0] == -2) {
                        r[4]++;
                    }
                }
            }
        }
        return byOpponent;
    }

    private static Map<String, Object> teamPeriod(GameServer s, Team t, int period) {
        Map<Integer, int[]> record = teamRecord(s, t.id, period);
        int[] all = record.get(0);
        List<Object> versus = new ArrayList<>();
        record.forEach((team, r) -> {
            if (team != 0) {
                versus.add(GameServer.obj("team_id", team, "won_games", r[0], "lost_games", r[1], "drawn_games", r[2],
                        "scores", r[3], "drops", r[4]));
            }
        });
        ZonedDateTime now = ZonedDateTime.now(GameServer.ZONE);
        return GameServer.obj("id", t.id * 10 + period, "team_id", t.id, "scores", all[3], "won_games", all[0],
                "lost_games", all[1], "drawn_games", all[2], "drops", all[4],
                "week", now.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR), "month", now.getMonthValue(), "year", now.getYear(),
                "stats_vs_teams", versus);
    }
}
