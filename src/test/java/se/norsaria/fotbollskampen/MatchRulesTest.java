/*
 * Checks the match rules of ActiveMatchActivity and MatchActivity by calling their logic directly
 * on Session objects parsed with Jackson, without running either screen. session builds the
 * server's JSON from compact int arrays. matchScreen builds an activity whose preferences hold the
 * viewing player's id. The tests assert the turn state, the scoring, and the rebuilding of rounds
 * from a session whose guesses refer to real question and answer ids.
 */
package se.norsaria.fotbollskampen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import se.norsaria.fotbollskampen.Objects.Answer;
import se.norsaria.fotbollskampen.Objects.Guess;
import se.norsaria.fotbollskampen.Objects.Question;
import se.norsaria.fotbollskampen.Objects.Round;
import se.norsaria.fotbollskampen.Objects.Session;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;

/** The rules the match screens rest on, through the app's own classes, for the player with id 1. */
public class MatchRulesTest extends AppRun {

    @Test
    public void turnOrderFollowsChallengeStatusGuessCountsAndRoundParity() throws Exception {
        ActiveMatchActivity screen = matchScreen(1);
        // With no rounds played, status decides the state: opponent status 0 or 2 gives WAITING,
        // and the player's own status 0 gives CHALLENGE. The player is found by id, not by
        // position in the list.
        assertEquals("WAITING", screen.checkStateContext(session(0, new int[] {1, 1}, new int[] {2, 0})));
        assertEquals("CHALLENGE", screen.checkStateContext(session(0, new int[] {2, 1}, new int[] {1, 0})));
        assertEquals("WAITING", screen.checkStateContext(session(0, new int[] {1, 1}, new int[] {2, 2})));
        // When both players have status 1 and neither has played, the player listed first moves:
        // player 1 first gives YOU, the opponent first gives OPPONENT.
        assertEquals("YOU", screen.checkStateContext(session(0, new int[] {1, 1}, new int[] {2, 1})));
        assertEquals("OPPONENT", screen.checkStateContext(session(0, new int[] {2, 1}, new int[] {1, 1})));
        assertEquals("YOU", screen.checkStateContext(session(0, new int[] {1, 1})));
        // When one player has played more rounds than the other, the one behind moves. Here player
        // 1 has played one round and the opponent none, so the state is OPPONENT; swapped below it
        // gives YOU.
        assertEquals("OPPONENT", screen.checkStateContext(session(1, new int[] {1, 1, 2}, new int[] {2, 1})));
        assertEquals("YOU", screen.checkStateContext(session(1, new int[] {2, 1, 2}, new int[] {1, 1})));
        // When both have played every round, parity picks who moves: the first-listed player after
        // an even count, the other after an odd count. Player 1 listed first gives OPPONENT after
        // one round and YOU after two; the opponent listed first gives YOU after three.
        assertEquals("OPPONENT", screen.checkStateContext(session(1, new int[] {1, 1, 2}, new int[] {2, 1, 1})));
        assertEquals("YOU", screen.checkStateContext(session(2, new int[] {1, 1, 2, 2}, new int[] {2, 1, 1, 1})));
        assertEquals("YOU", screen.checkStateContext(session(3, new int[] {2, 1, 2, 2, 2}, new int[] {1, 1, 1, 1, 1})));

        // buildActivity(...).get() does not create the activity, so its prefs field is filled by
        // hand.
        MatchActivity round = Robolectric.buildActivity(MatchActivity_.class).get();
        round.prefs = new FKPreferences_(round);
        int[] six = {1, 1, 1, 1, 1, 1, 1, 1};
        // Six rounds, with six played by each player, give ENDED.
        assertEquals("ENDED", round.checkStateContext(session(6, six, new int[] {2, 1, 1, 1, 1, 1, 1, 1})));
    }

    @Test
    public void scoresAreTwoPointsACorrectAnswerAndTenMoreForAWin() throws Exception {
        ActiveMatchActivity screen = matchScreen(1);
        // Won: player 1 has 3 + 1 = 4 right, so 4 × 2 = 8 points, plus 10 for beating the
        // opponent's 2 + 1 = 3, gives 18 and result 1.
        Session won = screen.calculateScores(session(2, new int[] {1, 1, 3, 1}, new int[] {2, 1, 2, 1}));
        assertEquals(18, won.getScore());
        assertEquals(1, won.getResult());
        // Lost: 0 + 2 = 2 right gives 4 points and no bonus against the opponent's 3, with result
        // -1.
        Session lost = screen.calculateScores(session(2, new int[] {1, 1, 0, 2}, new int[] {2, 1, 3, 0}));
        assertEquals(4, lost.getScore());
        assertEquals(-1, lost.getResult());
        // Drawn: 3 right each gives 6 points, no bonus and result 0.
        Session drawn = screen.calculateScores(session(2, new int[] {1, 1, 3, 0}, new int[] {2, 1, 1, 2}));
        assertEquals(6, drawn.getScore());
        assertEquals(0, drawn.getResult());
        // A result of -2 set before scoring yields 0 points even with six right answers.
        Session gaveUp = session(2, new int[] {1, 1, 3, 3}, new int[] {2, 1, 0, 0});
        gaveUp.setResult(-2);
        assertEquals(0, screen.calculateScores(gaveUp).getScore());
    }

    @Test
    public void roundsAreRebuiltFromTheServersSessionWithTriviaQuestionsAndTaggedGuesses() throws Exception {
        // The player id comes from an account logged in through the app, not the fixed id 1 used
        // above.
        int me = newPlayerLoggedIn(unique("rules"));
        ActiveMatchActivity screen = matchScreen(me);
        // The first generated category and its questions supply the ids that the round JSON below
        // refers to.
        int category = screen.generateCategories().get(0).getId();
        List<Question> questions = screen.generateQuestions(category, new ArrayList<>());
        StringBuilder round = new StringBuilder("{\"category\":" + category + ",\"questions\":[");
        List<Integer> correct = new ArrayList<>();
        for (Question q : questions) {
            List<Integer> answers = new ArrayList<>();
            for (Answer a : screen.generateAnswers(q.getId())) {
                answers.add(a.getId());
            }
            // The first answer id of each question is recorded and later used as a guessed answer
            // id.
            correct.add(answers.get(0));
            // A comma goes before every question object except the first, which is detected by the
            // builder still ending with '['. List.toString of the ids yields a JSON array such as
            // [4, 7].
            round.append(round.charAt(round.length() - 1) == '[' ? "" : ",").append("{\"id\":").append(q.getId())
                    .append(",\"answers\":").append(answers).append('}');
        }
        // One round of three guesses. The first two identify their question only through the
        // answer id; the third has id 0 and names its question_id directly. The assertions below
        // expect every guess to come out tagged with its question.
        String guesses = "[[{\"id\":" + correct.get(0) + ",\"correct\":1},{\"id\":" + correct.get(1) + ",\"correct\":1},"
                + "{\"id\":0,\"correct\":0,\"question_id\":" + questions.get(2).getId() + "}]]";
        // round still lacks its closing brackets, so "]}]" ends the questions array, the round
        // object and the rounds array. The opponent gets id me + 1 and no guesses.
        Session s = new ObjectMapper().readValue("{\"rounds\":[" + round + "]}],\"players\":[{\"id\":" + me
                + ",\"status\":1,\"guesses\":" + guesses + "},{\"id\":" + (me + 1) + ",\"status\":1,\"guesses\":[]}]}", Session.class);

        List<Round> rebuilt = screen.addMissingRounds(s);
        assertEquals(1, rebuilt.size());
        Round r = rebuilt.get(0);
        assertEquals(category, r.getSelected_category());
        assertFalse(r.isGenerated());
        assertEquals(3, r.getQuestions().size());
        for (int i = 0; i < 3; i++) {
            assertEquals(questions.get(i).getTitle(), r.getQuestions().get(i).getTitle());
            Guess g = r.getGuesses().get(i);
            assertEquals(me, g.getPlayer());
            assertEquals(questions.get(i).getId(), g.getQuestion_id());
        }
        // Twelve answers across three questions, four per question.
        assertEquals(12, r.getAnswers().size());
    }

    /**
     * The activity's lifecycle never runs here, so prefs is created by hand and the user id is
     * stored for the logic under test to read.
     */
    private static ActiveMatchActivity matchScreen(int userId) {
        ActiveMatchActivity screen = Robolectric.buildActivity(ActiveMatchActivity_.class).get();
        screen.prefs = new FKPreferences_(screen);
        screen.prefs.userId().put(userId);
        return screen;
    }

    /**
     * A session as the server sends it, with this many rounds; each player is {id, status, then
     * for each round played the number of its three answers that were right}.
     */
    private static Session session(int rounds, int[]... players) throws Exception {
        StringBuilder json = new StringBuilder("{\"rounds\":[");
        for (int i = 0; i < rounds; i++) {
            // Every round carries an empty question list; only the number of rounds matters to
            // these rules.
            json.append(i == 0 ? "" : ",").append("{\"questions\":[]}");
        }
        json.append("],\"players\":[");
        for (int[] p : players) {
            // The reference comparison with players[0] skips the comma before the first player.
            json.append(p == players[0] ? "" : ",").append("{\"id\":").append(p[0]).append(",\"status\":").append(p[1])
                    .append(",\"guesses\":[");
            // Array entries from index 2 onward are rounds, one guess list each.
            for (int r = 2; r < p.length; r++) {
                json.append(r == 2 ? "[" : ",[");
                for (int q = 0; q < 3; q++) {
                    // The first p[r] of the three guesses are marked right, so p[r] = 2 gives
                    // correct values 1, 1, 0.
                    json.append(q == 0 ? "" : ",").append("{\"correct\":").append(q < p[r] ? 1 : 0).append('}');
                }
                json.append(']');
            }
            json.append("]}");
        }
        // Closes the players array and the outer object before Jackson parses the text into a
        // Session.
        return new ObjectMapper().readValue(json.append("]}").toString(), Session.class);
    }
}
