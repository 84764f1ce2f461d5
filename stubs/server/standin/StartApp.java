/*
 * The start: the host (Robolectric) runs the app against the stand-in game server on 127.0.0.1,
 * launches the manifest's launcher activity and prints the screen the app shows and its texts.
 * Run by the README's start command; it is not one of the tests.
 */
package standin;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Activity screen = Host.launch();
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : Host.texts(screen)) {
            System.out.println("  " + text);
        }
    }
}
