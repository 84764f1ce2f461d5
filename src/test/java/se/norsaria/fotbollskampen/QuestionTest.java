/*
 * Tests the question submission form: opening it, filling in the question and four answers, and
 * sending it to GameServer. readyToSend creates a logged-in player whose form is filled in a
 * chosen category. The tests then check the request the server received, the thanks text and the
 * cleared form. They also check the connection-error toast when the server refuses the question or
 * is in maintenance.
 */
package se.norsaria.fotbollskampen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import se.norsaria.fotbollskampen.Objects.Category;
import standin.GameServer;
import standin.Host;

public class QuestionTest extends AppRun {

    /** Opens "Skicka in en fråga" and waits for the categories; returns the spinner. */
    private static Spinner openForm(MainActivity main) {
        // Drawer section 2 holds the form. The spinner is returned only once its adapter has at
        // least one category.
        openSection(main, 2);
        Spinner spinner = (Spinner) main.findViewById(R.id.spinner);
        assertTrue(Host.until(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() > 0));
        return spinner;
    }

    private static void fill(MainActivity main, String... texts) {
        // The field order matches the fill arguments: question, correct answer, then three wrong
        // answers. Passing fewer texts leaves the later fields untouched, which the first test
        // uses to keep wrong3 empty.
        int[] fields = {R.id.question, R.id.correctanswer, R.id.wrong1, R.id.wrong2, R.id.wrong3};
        for (int i = 0; i < texts.length; i++) {
            type(main, fields[i], texts[i]);
        }
    }

    /** A new player's form, in the second category, filled up to the given last wrong answer, ready to send. */
    private static MainActivity readyToSend(String username, String wrong3) {
        newPlayerLoggedIn(username);
        MainActivity main = (MainActivity) Host.current;
        openForm(main).setSelection(1);
        fill(main, "Who won the 1958 final?", "Brazil", "Sweden", "France", wrong3);
        // The view is looked up once, when the method reference is created, so the same button is
        // polled on each check.
        assertTrue(Host.until(main.findViewById(R.id.SendQuestion)::isClickable));
        return main;
    }

    @Test
    public void completedQuestionIsSentAndTheFormClears() {
        newPlayerLoggedIn(unique("ask"));
        MainActivity main = (MainActivity) Host.current;
        Spinner spinner = openForm(main);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            names.add(((Category) spinner.getAdapter().getItem(i)).getName());
        }
        assertEquals(Arrays.asList("World Cup", "European football", "Rules of the game", "Swedish football"), names);

        View send = main.findViewById(R.id.SendQuestion);
        // Position 2 is picked so the sent category can later be compared with that adapter item's
        // id.
        spinner.setSelection(2);
        fill(main, "Who won the 1958 final?", "Brazil", "Sweden", "France");
        Host.follow();
        // With wrong3 still empty, the send button is not clickable.
        assertFalse(send.isClickable());
        fill(main, "Who won the 1958 final?", "Brazil", "Sweden", "France", "West Germany");
        assertTrue(Host.until(send::isClickable));
        // Recorded so that received.get(before) below is the request this click sent.
        int before = GameServer.received().size();
        send.performClick();

        assertTrue(Host.until(() -> Host.texts(main).contains("Tack! Din fråga är inskickad.")));
        assertTrue(Host.until(() -> ((EditText) main.findViewById(R.id.question)).getText().length() == 0));
        assertEquals("", ((EditText) main.findViewById(R.id.wrong3)).getText().toString());
        List<Map<String, Object>> received = GameServer.received();
        assertEquals(before + 1, received.size());
        JsonNode sent = (JsonNode) received.get(before).get("body");
        assertEquals("Who won the 1958 final?", sent.get("title").asText());
        assertEquals("West Germany", sent.get("wrong_answer3").asText());
        // The request carries the category's id, not its spinner position.
        assertEquals(((Category) spinner.getAdapter().getItem(2)).getId(), sent.get("category").asInt());
    }

    @Test
    public void questionTheServerRefusesShowsTheConnectionToast() {
        // A whitespace-only third wrong answer still enables sending, but the server refuses it.
        // The app shows the connection-error toast and keeps the typed question.
        MainActivity main = readyToSend(unique("refused"), "   ");
        main.findViewById(R.id.SendQuestion).performClick();
        assertTrue(Host.until(() -> main.getString(R.string.ROUTER_INTERNET_CONNECTION_ERROR)
                .equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("Who won the 1958 final?", ((EditText) main.findViewById(R.id.question)).getText().toString());
    }

    @Test
    public void questionTheServerCannotTakeShowsTheConnectionToast() {
        MainActivity main = readyToSend(unique("down"), "West Germany");
        // Maintenance is switched on only after the form is ready, so the failure comes from the
        // send itself.
        GameServer.setMaintenance(true);
        main.findViewById(R.id.SendQuestion).performClick();
        assertTrue(Host.until(() -> main.getString(R.string.ROUTER_INTERNET_CONNECTION_ERROR)
                .equals(ShadowToast.getTextOfLatestToast())));
    }
}
