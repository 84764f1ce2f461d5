package se.norsaria.fotbollskampen.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import se.norsaria.fotbollskampen.Objects.Answer;
import se.norsaria.fotbollskampen.Objects.Category;
import se.norsaria.fotbollskampen.Objects.Question;
import se.norsaria.fotbollskampen.R;

/**
 * The question database, trivia.db. The app downloads the whole file and writes it to the
 * databases folder under this name, then closes the helper so the next getHelper opens the new
 * file.
 */
public class OrmLiteQuestionHelper extends OrmLiteSqliteOpenHelper{

    // name of the database file for the app
	public static final String DATABASE_NAME = "trivia.db";

    // any time you make changes to your database objects, you may have to increase the database version
	private static final int DATABASE_VERSION = 1;

    // the entity classes whose tables live in this database
    private Class<?>[] objects = {Question.class, Answer.class, Category.class };
    private Dao<Question, Integer> questionDao = null;
    private Dao<Answer, Integer> answerDao = null;
    private Dao<Category, Integer> categoryDao = null;

    private static OrmLiteQuestionHelper helper = null;
    private static final AtomicInteger usageCounter = new AtomicInteger(0);

    public OrmLiteQuestionHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    public static synchronized OrmLiteQuestionHelper getHelper(Context context) {
        if (helper == null) {
            helper = new OrmLiteQuestionHelper(context);
        }
        usageCounter.incrementAndGet();
        return helper;
    }

    /**
     * A downloaded file has user_version 0, so this runs on its first open as well. The tables it
     * already holds are kept.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
	    try {
			Log.i(OrmLiteQuestionHelper.class.getName(), "onCreate");
            for (Class<?> object : objects ) {
                TableUtils.createTableIfNotExists(connectionSource, object);
            }
	    } catch (SQLException e) {
	    	Log.e(OrmLiteQuestionHelper.class.getName(), "Can't create database", e);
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
                TableUtils.dropTable(connectionSource, object, true);
            }
            // after we drop the old databases we create the new ones
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
	}

    // Returns the cached DAO for the questions.
    public Dao<Question, Integer> getSimpleDataDao() throws SQLException {
        if (questionDao == null) {
            questionDao = getDao(Question.class);
        }
        return questionDao;
    }

    // Returns the cached DAO for the answers.
    public Dao<Answer, Integer> getAnswerDao() throws SQLException {
        if (answerDao == null) {
            answerDao = getDao(Answer.class);
        }
        return answerDao;
    }

    // Returns the cached DAO for the categories.
    public Dao<Category, Integer> getCategoryDao() throws SQLException {
        if (categoryDao == null) {
            categoryDao = getDao(Category.class);
        }
        return categoryDao;
    }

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
        super.close();
        Log.e("","close");
        questionDao = null;
        answerDao = null;
        categoryDao = null;
        helper = null;
    }

}
