/*
 * Tests push handling under Robolectric. The logged-in main screen must register a push id with
 * GameServer, and a challenge push is either posted as a notification or shown in the match list.
 * challengeArrives triggers the server's push and fakes the ActivityManager task and process
 * lists, so the app sees a chosen top activity and process importance. It then delivers the push
 * alert as a C2DM RECEIVE broadcast. The notification tests read the shadow NotificationManager
 * and compare a cached process, even one with the app's own task on top, against a foreground one.
 */
package se.norsaria.fotbollskampen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.springframework.http.HttpMethod;

import se.norsaria.fotbollskampen.api.FKInterfacePush_;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import standin.GameServer;
import standin.Host;

public class PushTest extends AppRun {

    /**
     * IMPORTANCE_CACHED describes a process the user is not using; both away tests pass it to
     * challengeArrives.
     */
    private static final int CACHED = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;

    /**
     * Anna challenges the player; the device gets the server's push for it, with this activity on
     * top of the app's listed tasks and the app's process at this importance.
     */
    private static void challengeArrives(int me, ComponentName inFront, int importance) {
        Application app = RuntimeEnvironment.getApplication();
        GameServer.challenge(GameServer.accountId("anna"), me);
        List<Map<String, Object>> pushes = GameServer.pushes();
        // Takes the newest push, expected to be the one for this challenge; the next assertion
        // checks that it is addressed to this player.
        Map<String, Object> push = pushes.get(pushes.size() - 1);
        assertEquals(me, push.get("to"));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = inFront;
        // The single task's topActivity is the activity the app will see as being in front.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        // Uses this process's own pid, so the fake entry describes the app running the test.
        process.pid = Process.myPid();
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        // Only the alert text is forwarded. The category is the app's package name, so the
        // broadcast is aimed at this app.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("alert", (String) push.get("alert")));
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void mainScreenRegistersThePushIdWithTheServer() {
        int me = newPlayerLoggedIn(unique("reg"));
        FKPreferences_ prefs = new FKPreferences_(RuntimeEnvironment.getApplication());
        assertTrue(Host.until(() -> !GameServer.pushTokens(me).isEmpty()));
        assertFalse(prefs.GcmId().get().isEmpty());
        // The server holds exactly one token for the player, and it equals the id saved in
        // preferences.
        assertEquals(Collections.singletonList(prefs.GcmId().get()), GameServer.pushTokens(me));
    }

    @Test
    public void pushWhileTheAppIsAwayPostsANotification() {
        int me = newPlayerLoggedIn(unique("away"));
        challengeArrives(me, new ComponentName("com.android.launcher", "com.android.launcher.Launcher"), CACHED);
        assertTrue(Host.until(() -> notifications().size() == 1));
        assertEquals("Anna Svensson har utmanat dig!", shadowOf(notifications().get(0)).getContentText());
        PendingIntent tap = notifications().get(0).contentIntent;
        // Tapping the notification starts SplashActivity_.
        assertEquals(SplashActivity_.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pushWhileTheAppIsAwayWithItsOwnTaskListedPostsANotification() {
        int me = newPlayerLoggedIn(unique("home"));
        // Host.follow() supplies the app's current screen as the top task. With the process still
        // cached a notification is still expected, so being listed on top does not by itself count
        // as being in front.
        challengeArrives(me, Host.follow().getComponentName(), CACHED);
        assertTrue(Host.until(() -> notifications().size() == 1));
    }

    @Test
    public void pushClientSendsARequestWithoutABody() {
        int me = newPlayerLoggedIn(unique("get"));
        assertTrue(Host.until(() -> !GameServer.pushTokens(me).isEmpty()));
        // A null request entity sends the GET with no body. The token registered above should be
        // the only device listed.
        List<?> devices = new FKInterfacePush_(RuntimeEnvironment.getApplication()).getRestTemplate()
                .exchange(System.getProperty("fk.rootURL") + "push/devices/", HttpMethod.GET, null, List.class).getBody();
        assertEquals(1, devices.size());
    }

    @Test
    public void pushWhileTheAppIsInFrontUpdatesTheMatchList() {
        int me = newPlayerLoggedIn(unique("front"));
        MainActivity main = (MainActivity) Host.follow();
        // With the main screen on top and a foreground process, the push updates the visible match
        // list instead of posting a notification.
        challengeArrives(me, main.getComponentName(), ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        assertTrue(Host.until(() -> Host.texts(main).contains("Anna Svensson")));
        assertTrue(notifications().isEmpty());
    }
}
