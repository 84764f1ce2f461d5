/*
 * Stands in for the Android device that hosts the app: under Robolectric it launches the
 * manifest's launcher activity against the stand-in game server, lets the app's background and
 * main-thread work and the services it starts run (its clock advancing as the run goes), follows
 * the screens the app starts and reads what a screen shows.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

public final class Host {

    /** The device's clock moves on as the host waits, so the app's delayed work comes due. */
    private static final Duration TICK = Duration.ofMillis(50);

    /** The screen in front: the last activity the app started that has not finished. */
    public static Activity current;

    private static final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    private Host() {
    }

    /** Starts the stand-in server and the manifest's launcher activity, then follows the app. */
    public static Activity launch() {
        GameServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(launcher);
    }

    /** Starts the given intent's activity and follows the screens it opens. */
    public static Activity start(Intent intent) {
        installSignature();
        installBilling();
        // The device plays the app's raw sounds: every media source can be prepared and lasts a day.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(86_400_000, 0));
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.add(controller);
            current = controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        follow();
        return current;
    }

    /** Runs the app's pending work until it is quiet, starting each activity it asks for. */
    public static Activity follow() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 20000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500) {
            shadowOf(Looper.getMainLooper()).idleFor(TICK);
            runServices();
            frame();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null && current != null) {
                next = shadowOf(current).getNextStartedActivity();
            }
            if (next != null && next.getComponent() != null && isOwn(next)) {
                start(next);
                return current;
            }
            if (next != null) {
                quietSince = System.currentTimeMillis();
            }
            sleep();
        }
        return current;
    }

    /** Runs the app's work until the condition holds (or 20 s pass), starting the activities it asks for. */
    public static boolean until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(TICK);
            runServices();
            frame();
            if (condition.getAsBoolean()) {
                return true;
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null && current != null) {
                next = shadowOf(current).getNextStartedActivity();
            }
            if (next != null && next.getComponent() != null && isOwn(next)) {
                start(next);
            }
            sleep();
        }
        return condition.getAsBoolean();
    }

    /** Ends the app as the device does when its process goes: every activity it started is destroyed. */
    public static void end() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // an activity that already finished or never resumed has nothing left to end
            }
        }
        controllers.clear();
        current = null;
    }

    /** Draws the screen in front, as the device does each frame, so that view animations run on. */
    private static void frame() {
        View screen = current == null || current.getWindow() == null ? null : current.getWindow().getDecorView();
        if (screen != null && screen.getWidth() > 0 && screen.getHeight() > 0) {
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** Runs each service the app has started, as the device does, with the intent it was started with. */
    @SuppressWarnings("unchecked")
    private static void runServices() {
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service.getComponent() == null || !isOwn(service)) {
                continue;
            }
            try {
                Robolectric.buildService((Class<? extends Service>) Class.forName(service.getComponent().getClassName()), service)
                        .create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** An installed app is signed: the package manager reports a signing certificate for it. */
    private static void installSignature() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        if (info != null && info.signatures == null) {
            info.signatures = new Signature[] {new Signature("3082")};
        }
    }

    /** Google Play's billing service is on the device: binding it reaches the stand-in store. */
    private static void installBilling() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                new IInAppBillingService.Stub());
    }

    private static boolean isOwn(Intent intent) {
        return RuntimeEnvironment.getApplication().getPackageName().equals(intent.getComponent().getPackageName());
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The texts the screen shows: its views' and the latest open dialog's. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** The texts a view shows. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
