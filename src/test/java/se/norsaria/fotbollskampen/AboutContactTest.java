/*
 * Drives the main screen's drawer to the About and Contact sections and checks what each one
 * shows. About loads a page into its WebView with the asset folder as base URL and retitles the
 * action bar, while Contact sets its own title and text. One case holds back the About section's
 * background work and runs it on another thread only once Contact is open, then checks that the
 * Contact title remains.
 */
package se.norsaria.fotbollskampen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import se.norsaria.fotbollskampen.fragment.AboutFragment;
import se.norsaria.fotbollskampen.fragment.ContactFragment;
import standin.Host;

public class AboutContactTest extends AppRun {

    @Test
    public void aboutShowsTheServersPageInTheWebView() {
        newPlayerLoggedIn(unique("about"));
        // newPlayerLoggedIn has already waited until the main screen is current, so the cast
        // holds.
        MainActivity main = (MainActivity) Host.current;
        // Row 6 of the drawer is the About row, and row 5 is Contact.
        assertTrue(openSection(main, 6) instanceof AboutFragment);
        WebView web = (WebView) main.findViewById(R.id.webview);
        // The page arrives asynchronously, so the test polls until the WebView has been given
        // data.
        assertTrue(Host.until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null));
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        assertTrue(page.data, page.data.contains("<h1>About the game</h1>"));
        assertEquals("file:///android_asset/", page.baseUrl);
        assertTrue(Host.until(() -> "Om Fotbollskampen".equals(main.getSupportActionBar().getTitle())));
    }

    @Test
    public void leavingAboutBeforeItsPageArrives() throws InterruptedException {
        newPlayerLoggedIn(unique("away"));
        MainActivity main = (MainActivity) Host.current;
        // The network is slow: the about page's fetch has not run when the user moves on.
        List<Runnable> slow = new ArrayList<>();
        // Every task handed to BackgroundExecutor is only added to the list, so the About page's
        // fetch stays pending.
        BackgroundExecutor.setExecutor(slow::add);
        try {
            assertTrue(openSection(main, 6) instanceof AboutFragment);
        } finally {
            // Restored in finally so that later sections and tests run their background work
            // normally even if the assertion fails.
            BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
        }
        assertTrue(openSection(main, 5) instanceof ContactFragment);
        // The held tasks run on a separate thread, the way a late network reply would.
        Thread network = new Thread(() -> slow.forEach(Runnable::run));
        network.start();
        network.join();
        // Once the late About work has run, the action bar title must still be the Contact one.
        assertTrue(Host.until(() -> "Kontakt".equals(main.getSupportActionBar().getTitle())));
    }

    @Test
    public void contactOpensWithItsTitle() {
        newPlayerLoggedIn(unique("contact"));
        MainActivity main = (MainActivity) Host.current;
        assertTrue(openSection(main, 5) instanceof ContactFragment);
        assertTrue(Host.until(() -> "Kontakt".equals(main.getSupportActionBar().getTitle())));
        assertTrue(Host.texts(main).contains(main.getString(R.string.CONTACT_TITLE)));
    }
}
