/*
 * Manages the SQLite file lb.db, which holds statistics entity tables, through ORMLite. getHelper
 * hands out one shared instance. onOpen turns on foreign key enforcement, onCreate builds a table
 * for each class in objects, and onUpgrade drops them all and calls onCreate again, so any version
 * bump empties the stored data. The typed getters create each DAO on first use and cache it in a
 * field until close() clears those fields and the shared instance.
 */
package se.norsaria.fotbollskampen.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import se.norsaria.fotbollskampen.Objects.CategoryData;
import se.norsaria.fotbollskampen.Objects.CategoryStats;
import se.norsaria.fotbollskampen.Objects.PlayerStatistics;
import se.norsaria.fotbollskampen.Objects.Stats;
import se.norsaria.fotbollskampen.Objects.TeamCategoryData;
import se.norsaria.fotbollskampen.Objects.TeamStatistics;
import se.norsaria.fotbollskampen.Objects.Team_stats;
import se.norsaria.fotbollskampen.R;

public class OrmLiteStatisticsHelper extends OrmLiteSqliteOpenHelper{

    // name of the database file for the app
	public static final String DATABASE_NAME = "lb.db";

    // any time you make changes to your database objects, you may have to increase the database version
	private static final int DATABASE_VERSION = 40;

    private final Context mContext = null;

    // the entity classes whose tables live in this database
    private Class<?>[] objects = {Stats.class,PlayerStatistics.class, CategoryData.class, CategoryStats.class, Team_stats.class, TeamCategoryData.class, TeamStatistics.class };
    /**
     * Cached DAOs stay null until the matching getter first runs and are reset by close();
     * CategoryStats has a table but no cached getter here.
     */
    private Dao<Stats, Integer> statsDao = null;
    private Dao<CategoryData, Integer> catDataDao = null;
    private Dao<TeamCategoryData, Integer> TeamcatDataDao = null;

    private Dao<PlayerStatistics, Integer> psDao = null;
    private Dao<TeamStatistics, Integer> tsDao = null;
    private Dao<Team_stats, Integer> teamStatsDao = null;


    private static OrmLiteStatisticsHelper helper = null;
    private static final AtomicInteger usageCounter = new AtomicInteger(0);

    public OrmLiteStatisticsHelper(Context context) {
        // R.raw.ormlite_config supplies precomputed table configurations, so ORMLite need not scan
        // entity annotations by reflection when building DAOs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    /**
     * synchronized so concurrent first calls build only one instance; after that the context
     * argument is ignored until close() resets the instance.
     */
    public static synchronized OrmLiteStatisticsHelper getHelper(Context context) {
        if (helper == null) {
            helper = new OrmLiteStatisticsHelper(context);
        }
        usageCounter.incrementAndGet();
        return helper;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                db.setForeignKeyConstraintsEnabled(true);
            } else {
                db.execSQL("PRAGMA foreign_keys=ON;");
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
	    try {
			Log.i(OrmLiteStatisticsHelper.class.getName(), "onCreate");
            // IfNotExists lets onUpgrade call this after dropping; a SQLException is logged and
            // rethrown unchecked, so opening the database fails instead of leaving tables missing.
            for (Class<?> object : objects ) {
                TableUtils.createTableIfNotExists(connectionSource, object);
            }
	    } catch (SQLException e) {
	    	Log.e(OrmLiteStatisticsHelper.class.getName(), "Can't create database", e);
	    	throw new RuntimeException(e);
		}
	}

    /**
     * This gets called when the database is upgraded.  
     */
	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
            for (Class<?> object : objects ) {
                // ignoreErrors=true lets dropping a table that doesn't exist pass, so a version
                // change from 39 to 40 drops whichever of the seven tables exist and recreates all
                // of them empty.
                TableUtils.dropTable(connectionSource, object, true);
            }
            // after we drop the old databases we create the new ones
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } 
	}

    // Returns the cached DAO for the player leaderboard entries.
    public Dao<Stats, Integer> getPlayerLeaderboardDao() throws SQLException {
        if (statsDao == null) {
            statsDao = getDao(Stats.class);
        }
        return statsDao;
    }

    // Returns the cached DAO for the category data.
    public Dao<CategoryData, Integer> getCategoryDataDao() throws SQLException {
        if (catDataDao == null) {
            catDataDao = getDao(CategoryData.class);
        }
        return catDataDao;
    }
    // Returns the cached DAO for the team category data.
    public Dao<TeamCategoryData, Integer> getTeamCategoryDao() throws SQLException {
        if (TeamcatDataDao == null) {
            TeamcatDataDao = getDao(TeamCategoryData.class);
        }
        return TeamcatDataDao;
    }

    public Dao<PlayerStatistics, Integer> getPlayerStatisticsDao() throws SQLException {
        if (psDao == null) {
            psDao = getDao(PlayerStatistics.class);
        }
        return psDao;
    }

    public Dao<TeamStatistics, Integer> getTeamStatisticsDao() throws SQLException {
        if (tsDao == null) {
            tsDao = getDao(TeamStatistics.class);
        }
        return tsDao;
    }


    public Dao<Team_stats, Integer> getTeamStatissDao() throws SQLException {
        if (teamStatsDao == null) {
            teamStatsDao = getDao(Team_stats.class);
        }
        return teamStatsDao;
    }

    /**
     * Builds an uncached DAO on this helper's connectionSource and wraps it so its methods throw
     * RuntimeException instead of SQLException; if creation fails, the exception is printed and
     * the returned wrapper holds null.
     */
    public <T,ID> RuntimeExceptionDao<T, ID> createDao(Class<T> clazz) {
        Dao<T, ID> dao = null;
        try {
            dao = DaoManager.createDao(connectionSource, clazz);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new RuntimeExceptionDao<>(dao);
    }

    @Override
    public void close() {
        // After the connection closes, every cached DAO and the shared instance are dropped, so
        // the next getHelper call builds a fresh helper instead of returning this closed one.
        super.close();
        Log.e("","close");
        statsDao = null;
        catDataDao = null;
        teamStatsDao = null;
        TeamcatDataDao = null;
        tsDao = null;
        psDao = null;
        helper = null;
    }

}
