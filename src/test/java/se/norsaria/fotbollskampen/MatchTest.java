/*
 * Plays whole matches between two accounts, Ada and Bea, created before each test, by tapping
 * through the app's screens under Robolectric and then checking GameServer. A player opens the
 * match from the list, taps play, picks a category, answers three cards and finishes through the
 * ad screen, which leads back to the match screen. The tests cover scores, question and comment
 * reports, refresh, walkover, the final round with rematch, re-upload of a refused round, the
 * crowd sound and a deleted opponent. The match id kept in match lets position find the row, and a
 * lifecycle callback keeps the latest match screen in matchScreen. Timed steps such as the card
 * flip and the answer timer advance only because after and pass move the main looper's clock.
 */
package se.norsaria.fotbollskampen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import se.norsaria.fotbollskampen.Objects.Answer;
import se.norsaria.fotbollskampen.Objects.Session;
import standin.GameServer;
import standin.Host;

/** Two accounts of the stand-in server play one match through the app's screens. */
public class MatchTest extends AppRun {

    /**
     * Static so the anonymous lifecycle callback can set it. After finishRound it holds the match
     * screen created last, which is the one reached from the round.
     */
    private static Activity matchScreen;
    /**
     * match holds the id of the test's match; position compares it with each listed Session's id,
     * so it must be set before openMatchAs.
     */
    private String nameA, nameB, match;
    private int a, b;

    @Test
    public void aRoundFromTheCategoryScreenReachesTheServerAndTheOpponentAnswersTheSameQuestions() {
        // Ada challenges and Bea accepts, so Ada plays the first round.
        GameServer.respond(match = GameServer.challenge(a, b), b, true);
        openMatchAs(nameA);
        click(Host.current, R.id.playbutton);
        assertTrue(after(() -> Host.current instanceof CategoryActivity));
        Activity categories = Host.current;
        String chosen = text(categories, R.id.text2);
        // The three offered categories must all differ; a set of them collapses any duplicate,
        // which would shrink its size.
        assertEquals(3, new java.util.HashSet<>(List.of(text(categories, R.id.text1), chosen, text(categories, R.id.text3))).size());
        categories.findViewById(R.id.text2).performClick();
        assertTrue(after(() -> Host.current instanceof MatchActivity));
        MatchActivity round = (MatchActivity) Host.current;
        // The round screen's title shows the category that was tapped.
        assertEquals(chosen, round.questionTitle.getText().toString());
        List<String> asked = new ArrayList<>();
        // One answer right, one wrong and one left to time out; the questions are kept to compare
        // with Bea's.
        asked.add(answer(round, true));
        asked.add(answer(round, false));
        asked.add(answer(round, null));
        finishRound(round);
        assertEquals(1, GameServer.roundsPlayed(match, a));
        // The score text puts the viewer first: Ada has one right answer and Bea none yet. The
        // disabled play button shows it is no longer Ada's turn.
        assertEquals("1 - 0", text(matchScreen, R.id.scoretext));
        assertFalse(matchScreen.findViewById(R.id.playbutton).isEnabled());

        openMatchAs(nameB);
        click(Host.current, R.id.playbutton);
        assertTrue(after(() -> Host.current instanceof MatchActivity));
        round = (MatchActivity) Host.current;
        List<String> askedB = new ArrayList<>();
        for (int q = 0; q < 3; q++) {
            askedB.add(answer(round, true));
        }
        finishRound(round);
        // Bea gets the same three questions in the same order.
        assertEquals(asked, askedB);
        assertEquals(1, GameServer.roundsPlayed(match, b));
        // Seen from Bea's screen: her three right answers come before Ada's one.
        assertEquals("3 - 1", text(matchScreen, R.id.scoretext));
    }

    @Test
    public void theMatchScreenShowsAndReportsQuestionsAndCommentsRefreshesAndGivesAWalkover() throws Exception {
        GameServer.respond(match = GameServer.challenge(a, b), b, true);
        // Ada has played with two right and Bea with one, and in that state the play button stays
        // disabled on Ada's screen.
        GameServer.playTurn(match, a, 2);
        GameServer.playTurn(match, b, 1);
        openMatchAs(nameA);
        Activity screen = Host.current;
        assertFalse(screen.findViewById(R.id.playbutton).isEnabled());
        ((TableRow) ((TableLayout) screen.findViewById(R.id.p1Table)).getChildAt(0)).getChildAt(1).performClick();
        pass(500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String question = shadowOf(dialog).getMessage().toString();
        assertTrue(question, question.contains("\n\nAda:\n") && question.contains("\n\nBea:\n") && question.contains("Rätt svar: "));
        assertEquals("Fråga 2", shadowOf(dialog).getTitle().toString());
        // The negative button sends a question report, which the server records under
        // question_report.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(after(() -> received("question_report") != null));

        type(screen, R.id.commentField, "Bra match!");
        click(screen, R.id.send);
        ViewGroup comments = screen.findViewById(R.id.CommentGroup);
        // A sent comment appears as the one child of the comment group.
        assertTrue(after(() -> comments.getChildCount() == 1));
        // Bea comments and plays on the server; only the refresh below brings both in, enabling
        // play and adding her comment.
        GameServer.comment(match, b, "Tack detsamma");
        GameServer.playTurn(match, b, 3);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(R.id.swipe_container))).onRefresh();
        assertTrue(after(() -> screen.findViewById(R.id.playbutton).isEnabled()));
        assertTrue(after(() -> comments.getChildCount() == 2));
        // The newest comment comes first.
        assertEquals("Tack detsamma", text(comments.getChildAt(0), R.id.comment));
        assertEquals("Bra match!", text(comments.getChildAt(1), R.id.comment));
        // A comment made moments ago shows its age in seconds, from 0s to 59s.
        assertTrue(text(comments.getChildAt(0), R.id.time), text(comments.getChildAt(0), R.id.time).matches("[0-9]s|[1-5][0-9]s"));
        comments.getChildAt(0).performClick();
        pass(500);
        // Confirming on a tapped comment reports it, and the report's body carries the comment's
        // text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(after(() -> received("comment_report") != null));
        assertEquals("Tack detsamma", received("comment_report").get("comment").asText());

        click(screen, R.id.walkoverbutton);
        pass(500);
        // Confirming a walkover closes the match screen and sets the match's state on the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(after(screen::isFinishing));
        assertEquals("walkover", GameServer.state(match));
    }

    @Test
    public void theLastRoundFinishesTheMatchShowsTheResultUpdatesStatisticsAndOffersARematch() {
        GameServer.respond(match = GameServer.challenge(a, b), b, true);
        // On each pass Ada plays three right if the server accepts her turn; otherwise Bea plays
        // one right. The screen then shows 15 - 5 and leaves the last round to Ada.
        for (int turn = 0; turn < 11; turn++) {
            if (!GameServer.playTurn(match, a, 3)) {
                GameServer.playTurn(match, b, 1);
            }
        }
        openMatchAs(nameA);
        assertEquals("15 - 5", text(Host.current, R.id.scoretext));
        click(Host.current, R.id.playbutton);
        assertTrue(after(() -> Host.current instanceof MatchActivity));
        MatchActivity round = (MatchActivity) Host.current;
        for (int q = 0; q < 3; q++) {
            answer(round, true);
        }
        finishRound(round);
        // Ada's last three right answers make 15 + 3 = 18. At two points each plus ten for the
        // win, that is 36 + 10 = 46, the figure shown and stored in her statistics.
        assertEquals("finished", GameServer.state(match));
        assertEquals("Du vann!", text(matchScreen, R.id.smallBoxHeader));
        assertEquals("Du fick 46 poäng till dig och Malmö FF.", text(matchScreen, R.id.addedPoints));
        assertEquals(46, ((BaseABActivity) matchScreen).getCategoryData(a).getForever().getScores());

        // On a finished match the play button challenges the same opponent again, giving Ada a
        // second match.
        click(matchScreen, R.id.playbutton);
        assertTrue(after(() -> GameServer.matchesOf(a).size() == 2));
        assertTrue(after(() -> "Du har utmanat".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void aRoundTheServerCouldNotTakeIsUploadedOnRefresh() throws Exception {
        GameServer.respond(match = GameServer.challenge(b, a), a, true);
        // Bea challenged and has played her round, so it is Ada's turn.
        GameServer.playTurn(match, b, 1);
        openMatchAs(nameA);
        click(Host.current, R.id.playbutton);
        assertTrue(after(() -> Host.current instanceof MatchActivity));
        MatchActivity round = (MatchActivity) Host.current;
        answer(round, true);
        answer(round, true);
        // Maintenance is switched on before the third answer, so the round ends while the server
        // refuses it and none of Ada's rounds is stored.
        GameServer.setMaintenance(true);
        answer(round, false);
        finishRound(round);
        GameServer.setMaintenance(false);
        assertEquals(0, GameServer.roundsPlayed(match, a));
        // A refresh of the match screen sends the held round, after which the server counts it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(matchScreen.findViewById(R.id.swipe_container))).onRefresh();
        assertTrue(after(() -> GameServer.roundsPlayed(match, a) == 1));
    }

    @Test
    public void theCrowdsLoopingSoundEndsWithTheRoundScreen() {
        List<MediaPlayer> sounds = new ArrayList<>();
        // Collects every MediaPlayer created during the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
        GameServer.respond(match = GameServer.challenge(b, a), a, true);
        GameServer.playTurn(match, b, 1);
        openMatchAs(nameA);
        click(Host.current, R.id.playbutton);
        assertTrue(after(() -> Host.current instanceof MatchActivity));
        // The round screen must have started a looping sound.
        assertTrue(sounds.stream().anyMatch(sound -> sound.isPlaying() && sound.isLooping()));
        Host.end();
        // After Host.end, every collected player must be either out of the STARTED state or not
        // looping.
        for (MediaPlayer sound : sounds) {
            assertTrue(shadowOf(sound).getState() != ShadowMediaPlayer.State.STARTED || !sound.isLooping());
        }
    }

    @Test
    public void aMatchWhoseOpponentIsGoneStopsAskingForThatPlayer() {
        GameServer.respond(match = GameServer.challenge(a, b), b, true);
        GameServer.playTurn(match, a, 2);
        // Bea's account is gone before Ada opens the match.
        GameServer.deleteAccount(b);
        openMatchAs(nameA);
        // The first three seconds allow the initial requests for Bea's player. The count taken
        // then must not grow over a further three seconds.
        pass(3000);
        int asked = GameServer.requests("/api/v1/players/" + b + "/");
        pass(3000);
        assertEquals(asked, GameServer.requests("/api/v1/players/" + b + "/"));
    }

    // ---------------------------------------------------------------- how a player goes about it

    @Before
    public void twoPlayers() {
        a = GameServer.addPlayer(nameA = unique("ada"), "password", "Ada", 1);
        b = GameServer.addPlayer(nameB = unique("bea"), "password", "Bea", 2);
        // A new callback is registered on the shared application for each test. Only
        // onActivityCreated acts, recording each ActiveMatchActivity as it is created; the empty
        // methods are required by the interface.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity x, Bundle state) {
                if (x instanceof ActiveMatchActivity) {
                    matchScreen = x;
                }
            }
            public void onActivityStarted(Activity x) { }
            public void onActivityResumed(Activity x) { }
            public void onActivityPaused(Activity x) { }
            public void onActivityStopped(Activity x) { }
            public void onActivitySaveInstanceState(Activity x, Bundle state) { }
            public void onActivityDestroyed(Activity x) { }
        });
    }

    /** Logs in and taps the match in the match list; the match screen opens. */
    private void openMatchAs(String username) {
        login(username, "password");
        // Waits until the list holds the match. Children are numbered from the first visible row
        // while item counts from the adapter's start, so the child index is item minus
        // getFirstVisiblePosition.
        assertTrue(after(() -> position() >= 0));
        ListView list = Host.current.findViewById(R.id.listView);
        int item = position();
        list.performItemClick(list.getChildAt(item - list.getFirstVisiblePosition()), item, 0);
        assertTrue(after(() -> Host.current instanceof ActiveMatchActivity));
    }

    private int position() {
        ListView list = Host.current.findViewById(R.id.listView);
        // Checks the adapter's items rather than the child views, and treats a screen without the
        // list as not found. It returns -1 until the match is listed.
        for (int i = 0; list != null && i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Session && match.equals(((Session) item).getId())) {
                return i;
            }
        }
        return -1;
    }

    /** Turns the next card and picks the right answer, a wrong one, or (null) lets the 20 s pass; the question. */
    private static String answer(MatchActivity round, Boolean right) {
        // Turning the card and letting two seconds pass brings up the question; a tag on the
        // fourth slot shows the answers have been placed.
        round.cardRoot.performClick();
        pass(2000);
        String question = round.questionText.getText().toString();
        assertTrue(round.ans4.getTag() != null);
        if (right == null) {
            // 21 seconds run past the 20-second answer time.
            pass(21000);
        } else {
            // Takes the first answer whose correctness matches and taps the slot tagged with its
            // id; break stops after that one answer.
            for (Answer answer : round.answers) {
                if (answer.is_correct_answer() == right) {
                    for (TextView slot : new TextView[] {round.ans1, round.ans2, round.ans3, round.ans4}) {
                        if (Integer.valueOf(answer.getId()).equals(slot.getTag())) {
                            slot.performClick();
                        }
                    }
                    break;
                }
            }
        }
        pass(1000);
        return question;
    }

    /** Taps on after the third question: the match screen opens, and the ad screen finds no ad and closes. */
    private static void finishRound(MatchActivity round) {
        round.cardRoot.performClick();
        assertTrue(after(() -> Host.current instanceof AdActivity));
        // The ad screen closes itself. The wait ends once it is finishing, and 1.5 s more of clock
        // then runs for the match screen.
        assertTrue(after(() -> Host.current.isFinishing()));
        pass(1500);
    }

    private static com.fasterxml.jackson.databind.JsonNode received(String kind) {
        // Returns the body of the first received message of that kind, or null; the null lets
        // after keep polling until the message arrives.
        for (Map<String, Object> m : GameServer.received()) {
            if (kind.equals(m.get("kind"))) {
                return (com.fasterxml.jackson.databind.JsonNode) m.get("body");
            }
        }
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Runs the app while the main looper's clock passes in steps of 100 ms, until the condition holds. */
    private static boolean after(BooleanSupplier condition) {
        // Each poll first moves the looper 100 ms forward, so posted delays run between checks.
        return Host.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /**
     * Moves the main looper's clock forward by millis in one step, running everything posted in
     * that span, then calls Host.follow.
     */
    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.follow();
    }
}
