package se.norsaria.fotbollskampen;

import android.app.Application;
import android.graphics.Bitmap;

/**
 * The app's Application. It holds the state shared by all screens for the life of the process.
 */
public class FKApplication extends Application {

    /**
     * The Authorization header value for the API and session servers, scheme prefix included
     * (e.g. "token abc"). Empty means logged out: no Authorization header is sent.
     */
    public static String TOKEN = "";

    /**
     * The last team background shown, kept in memory with the file name it was loaded from.
     */
    public static Bitmap teamBackgroundCache;
    public static String teamBackgroundCacheName;
}
