package se.norsaria.fotbollskampen.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Answer;
import se.norsaria.fotbollskampen.Objects.Category;
import se.norsaria.fotbollskampen.Objects.Comment;
import se.norsaria.fotbollskampen.Objects.FKBackground;
import se.norsaria.fotbollskampen.Objects.Level;
import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.Objects.PlayerStatistics;
import se.norsaria.fotbollskampen.Objects.Question;
import se.norsaria.fotbollskampen.Objects.RoundHasCategory;
import se.norsaria.fotbollskampen.Objects.Session;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.Objects.TeamLeaderboard;
import se.norsaria.fotbollskampen.R;

/**
 * The app's own database: account, players, sessions, teams, levels, backgrounds, comments and
 * categories. Obtained through OpenHelperManager.getHelper(context, ORMLiteHelper.class), which
 * shares one instance until the last releaseHelper.
 */
public class ORMLiteHelper extends OrmLiteSqliteOpenHelper {

    // name of the database file for the app
    public static final String DATABASE_NAME = "fotbollskampen.db";

    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 1;

    // the entity classes whose tables live in this database
    private Class<?>[] objects = {Account.class, Player.class, Session.class, Team.class, Level.class, FKBackground.class,
            Comment.class, Category.class, Question.class, Answer.class, RoundHasCategory.class, TeamLeaderboard.class,
            PlayerStatistics.class };

    public ORMLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            Log.i(ORMLiteHelper.class.getName(), "onCreate");
            for (Class<?> object : objects) {
                TableUtils.createTableIfNotExists(connectionSource, object);
            }
        } catch (SQLException e) {
            Log.e(ORMLiteHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * This gets called when the database is upgraded. The tables only hold data the servers can
     * send again, so they are dropped and created anew.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> object : objects) {
                TableUtils.dropTable(connectionSource, object, true);
            }
            // after we drop the old databases we create the new ones
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
