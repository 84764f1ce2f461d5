/*
 * Part of the stand-in for the game's servers (see GameServer): the database downloads that the
 * session server's config/ names. It reads questions.tsv (beside this file) into the server's
 * categories, questions and answers, builds trivia.db from them and lb.db from the leaderboard rows,
 * both with sqlite-jdbc, in the tables and columns the app's ORMLite classes read; and it draws the
 * plain PNG images the server gives as team logos and backgrounds.
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import standin.GameServer.Acc;
import standin.GameServer.Answer;
import standin.GameServer.Cat;
import standin.GameServer.Question;
import standin.GameServer.Team;

/**
 * Holds the database downloads built from one server's data. trivia() builds once and then keeps
 * handing back the same Blob, while leaderboard() recomputes its rows on every call and rebuilds
 * only when they change. Both methods are synchronized on this object, so concurrent downloads
 * never build the same file twice.
 */
final class Databases {

    /** A built database file and its ETag. */
    static final class Blob {
        /**
         * The whole SQLite file, read back from disk after the connection has closed.
         */
        final byte[] bytes;
        /**
         * Lower-case hex SHA-1, 40 characters long. For trivia.db it is the digest of the file
         * bytes; for lb.db it is the digest of the row text, so rebuilding the same rows gives the
         * same tag.
         */
        final String tag;

        Blob(byte[] bytes, String tag) {
            this.bytes = bytes;
            this.tag = tag;
        }
    }

    /*
     * The tables as ORMLite creates them for the app's classes (default table name: the class name
     * in lower case; columns in field order). trivia.db: Category, Question, Answer, opened by
     * helpers/OrmLiteQuestionHelper. lb.db: Stats and Team_stats, the leaderboards that
     * helpers/OrmLiteStatisticsHelper opens; the app creates and fills its other tables itself.
     */
    static final String[] TRIVIA_TABLES = {
            "CREATE TABLE `category` (`id` INTEGER , `name` VARCHAR , `color` VARCHAR , PRIMARY KEY (`id`) )",
            "CREATE TABLE `question` (`id` INTEGER , `title` VARCHAR , `category` INTEGER , `source` VARCHAR ,"
                    + " PRIMARY KEY (`id`) )",
            "CREATE TABLE `answer` (`id` INTEGER , `title` VARCHAR , `question` INTEGER , `is_correct_answer` BOOLEAN ,"
                    + " PRIMARY KEY (`id`) )"};
    static final String TRIVIA_CATEGORY = "INSERT INTO `category` (`id`, `name`, `color`) VALUES (?, ?, ?)";
    /**
     * The source column is always written as NULL, so a question takes only three placeholders:
     * id, title, category.
     */
    static final String TRIVIA_QUESTION = "INSERT INTO `question` (`id`, `title`, `category`, `source`) VALUES (?, ?, ?, NULL)";
    static final String TRIVIA_ANSWER = "INSERT INTO `answer` (`id`, `title`, `question`, `is_correct_answer`) VALUES (?, ?, ?, ?)";

    static final String[] LB_TABLES = {
            "CREATE TABLE `stats` (`id` INTEGER , `team_id` INTEGER , `user_id` INTEGER , `displayname` VARCHAR ,"
                    + " `y_scores` INTEGER , `m_scores` INTEGER , `w_scores` INTEGER , PRIMARY KEY (`id`) )",
            "CREATE TABLE `team_stats` (`team_id` INTEGER , `y_scores` INTEGER , `m_scores` INTEGER , `w_scores` INTEGER ,"
                    + " PRIMARY KEY (`team_id`) )"};
    /**
     * Its seven placeholders take, in order, the seven values that leaderboard() puts in each
     * player row.
     */
    static final String LB_STATS = "INSERT INTO `stats` (`id`, `team_id`, `user_id`, `displayname`, `y_scores`,"
            + " `m_scores`, `w_scores`) VALUES (?, ?, ?, ?, ?, ?, ?)";
    static final String LB_TEAM = "INSERT INTO `team_stats` (`team_id`, `y_scores`, `m_scores`, `w_scores`) VALUES (?, ?, ?, ?)";

    /*
     * user_version 0: the app's open helper then runs its onCreate, which only creates the tables
     * that are missing (the statistics tables it fills itself), and keeps these. A version between 1
     * and the helper's would make it drop them; a higher one would fail the open.
     */
    static final int USER_VERSION = 0;

    /**
     * The data source: categories, questions and answers for trivia.db, and accounts and teams for
     * lb.db.
     */
    private final GameServer server;
    /**
     * Null until the first trivia() call and never replaced after that.
     */
    private Blob trivia;
    /**
     * The row text of the last lb.db build; a different text on a later call triggers a rebuild.
     */
    private String leaderboardKey;
    private Blob leaderboard;

    Databases(GameServer server) {
        this.server = server;
    }

    // ---------------------------------------------------------------- questions.tsv

    /** Reads the question file: the system property fk.questions, the class path, or stubs/server/standin/. */
    static void loadQuestions(GameServer s) {
        List<String> lines = readQuestionFile();
        // The latest category line; each question line joins it, and a question line before any
        // category line falls through to the error.
        Cat cat = null;
        // Counts across the whole file, so answer ids never repeat: the first question gets 1–4,
        // the second 5–8.
        int answerId = 1;
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            // split drops trailing empty strings, so "Name\t#FF0000\t" still yields two columns.
            String[] col = line.split("\t");
            // Category ids continue from the map's size, so with an empty map they are 1, 2, 3… in
            // file order.
            if (col.length == 2) {
                cat = new Cat();
                cat.id = s.cats.size() + 1;
                cat.name = col[0].trim();
                cat.color = col[1].trim();
                s.cats.put(cat.id, cat);
            } else if (col.length == 5 && cat != null) {
                Question q = new Question();
                q.id = s.questions.size() + 1;
                q.cat = cat.id;
                q.text = col[0].trim();
                List<Integer> order = new ArrayList<>(List.of(1, 2, 3, 4));
                // Seeding with the question id keeps each question's answer order the same on
                // every run, while different questions get different orders.
                Collections.shuffle(order, new Random(q.id));
                for (int i = 0; i < 4; i++) {
                    Answer a = new Answer();
                    a.id = answerId++;
                    a.question = q.id;
                    a.text = col[order.get(i)].trim();
                    // The answer is correct exactly when it came from column 1, the first answer
                    // column.
                    a.correct = order.get(i) == 1;
                    q.answers.add(a);
                    s.answers.put(a.id, a);
                }
                s.questions.put(q.id, q);
            } else {
                // Any other column count stops the whole load with an exception.
                throw new IllegalStateException("questions.tsv: cannot read the line: " + line);
            }
        }
    }

    /**
     * Tries three sources in order: the path given by the property, the resource beside this
     * class, then a search upward from the working directory.
     */
    private static List<String> readQuestionFile() {
        try {
            String configured = System.getProperty("fk.questions");
            if (configured != null) {
                // A configured path that cannot be read throws; it does not fall back to the other
                // sources.
                return Files.readAllLines(Paths.get(configured), StandardCharsets.UTF_8);
            }
            try (InputStream in = Databases.class.getResourceAsStream("questions.tsv")) {
                if (in != null) {
                    List<String> lines = new ArrayList<>();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        lines.add(line);
                    }
                    return lines;
                }
            }
            Path dir = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
            // Checks the working directory and at most five of its parents, stopping early at the
            // filesystem root, where getParent gives null.
            for (int up = 0; up < 6 && dir != null; up++, dir = dir.getParent()) {
                Path file = dir.resolve("stubs/server/standin/questions.tsv");
                if (Files.isRegularFile(file)) {
                    return Files.readAllLines(file, StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read questions.tsv", e);
        }
        throw new IllegalStateException("questions.tsv not found (set -Dfk.questions=PATH)");
    }

    // ---------------------------------------------------------------- trivia.db and lb.db

    synchronized Blob trivia() {
        // Built on the first call only, so questions added to the server afterwards never reach
        // trivia.db.
        if (trivia == null) {
            byte[] bytes = build(USER_VERSION, TRIVIA_TABLES, c -> {
                try (PreparedStatement cat = c.prepareStatement(TRIVIA_CATEGORY);
                     PreparedStatement q = c.prepareStatement(TRIVIA_QUESTION);
                     PreparedStatement a = c.prepareStatement(TRIVIA_ANSWER)) {
                    for (Cat x : server.cats.values()) {
                        cat.setInt(1, x.id);
                        cat.setString(2, x.name);
                        // Strips only a leading '#': "#FF8800" is stored as "FF8800".
                        cat.setString(3, x.color.replaceFirst("^#", ""));
                        cat.executeUpdate();
                    }
                    for (Question x : server.questions.values()) {
                        q.setInt(1, x.id);
                        q.setString(2, x.text);
                        q.setInt(3, x.cat);
                        q.executeUpdate();
                        for (Answer y : x.answers) {
                            a.setInt(1, y.id);
                            a.setString(2, y.text);
                            a.setInt(3, y.question);
                            // The BOOLEAN column is written as 1 or 0.
                            a.setInt(4, y.correct ? 1 : 0);
                            a.executeUpdate();
                        }
                    }
                }
            });
            trivia = new Blob(bytes, digest(bytes));
        }
        return trivia;
    }

    /** Rebuilt whenever the leaderboard changes; the ETag is the digest of its rows. */
    synchronized Blob leaderboard() {
        // Row ids are 1..n in the accounts map's iteration order, not the account ids.
        List<Object[]> players = new ArrayList<>();
        for (Acc a : server.accounts.values()) {
            players.add(new Object[]{players.size() + 1, a.team, a.id, a.displayName,
                    Statistics.points(server, a.id, Statistics.YEAR), Statistics.points(server, a.id, Statistics.MONTH),
                    Statistics.points(server, a.id, Statistics.WEEK)});
        }
        List<int[]> teams = new ArrayList<>();
        for (Team t : server.teams.values()) {
            // For each period the code takes element 3 of the first row of Statistics.teamRecord,
            // giving the y, m and w columns in that order.
            teams.add(new int[]{t.id, Statistics.teamRecord(server, t.id, Statistics.YEAR).get(0)[3],
                    Statistics.teamRecord(server, t.id, Statistics.MONTH).get(0)[3],
                    Statistics.teamRecord(server, t.id, Statistics.WEEK).get(0)[3]});
        }
        // One Arrays.toString line per row, players first and then teams, e.g. "[1, 2, 7, x, 30,
        // 10, 5]".
        StringBuilder key = new StringBuilder();
        players.forEach(p -> key.append(java.util.Arrays.toString(p)).append('\n'));
        teams.forEach(t -> key.append(java.util.Arrays.toString(t)).append('\n'));
        // The rows are computed on every call, but the file is rebuilt only when their text
        // differs from the last build.
        if (leaderboard == null || !key.toString().equals(leaderboardKey)) {
            byte[] bytes = build(USER_VERSION, LB_TABLES, c -> {
                try (PreparedStatement p = c.prepareStatement(LB_STATS); PreparedStatement t = c.prepareStatement(LB_TEAM)) {
                    for (Object[] row : players) {
                        for (int i = 0; i < row.length; i++) {
                            p.setObject(i + 1, row[i]);
                        }
                        p.executeUpdate();
                    }
                    for (int[] row : teams) {
                        for (int i = 0; i < row.length; i++) {
                            t.setInt(i + 1, row[i]);
                        }
                        t.executeUpdate();
                    }
                }
            });
            leaderboard = new Blob(bytes, digest(key.toString().getBytes(StandardCharsets.UTF_8)));
            // Set only after the build succeeds; if the build throws, the previous blob and key
            // stay as they were.
            leaderboardKey = key.toString();
        }
        return leaderboard;
    }

    /**
     * Inserts the rows into the open connection inside the transaction that build commits.
     */
    interface Fill {
        void into(Connection c) throws SQLException;
    }

    /**
     * Writes a fresh SQLite file with the given user_version, the metadata table and the tables,
     * runs fill on it, and returns the file's bytes.
     */
    private static byte[] build(int version, String[] tables, Fill fill) {
        Path file = null;
        try {
            file = Files.createTempFile("standin-", ".db");
            // Deleting the new temp file keeps its unique name but lets SQLite create a new, empty
            // database at that path.
            Files.delete(file);
            // The driver is made directly: DriverManager may not see it from a test's class loader.
            try (Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file, new Properties())) {
                try (Statement st = c.createStatement()) {
                    st.executeUpdate("PRAGMA user_version = " + version);
                    // Android's SQLiteDatabase reads this table for the database locale.
                    st.executeUpdate("CREATE TABLE android_metadata (locale TEXT)");
                    st.executeUpdate("INSERT INTO android_metadata VALUES ('en_US')");
                    c.setAutoCommit(false);
                    for (String table : tables) {
                        st.executeUpdate(table);
                    }
                }
                fill.into(c);
                c.commit();
            }
            // Read after the try-with-resources has closed the connection, so the file is
            // complete.
            return Files.readAllBytes(file);
        } catch (IOException | SQLException e) {
            throw new IllegalStateException("cannot build a database", e);
        } finally {
            // The temp file and its rollback journal are removed on success and on failure alike;
            // a failed delete is ignored.
            if (file != null) {
                try {
                    Files.deleteIfExists(file);
                    Files.deleteIfExists(Paths.get(file + "-journal"));
                } catch (IOException ignored) {
                    // a temporary file
                }
            }
        }
    }

    static String digest(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            // Every Java platform must provide SHA-1. The 20 digest bytes become 40 hex digits,
            // and a negative byte formats as its unsigned value, e.g. -1 as "ff".
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- images

    /** A plain RGB PNG in the team's colour: a disc on white for a logo, stripes for a background. */
    static byte[] png(int width, int height, int rgb, boolean disc) {
        // Builds the raw image rows, deflates them, and wraps them in the signature plus IHDR,
        // IDAT and IEND chunks.
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            for (int y = 0; y < height; y++) {
                // Each scanline opens with filter type 0 (none) followed by 3 bytes per pixel, so
                // one row takes 1 + 3·width bytes.
                pixels.write(0);
                for (int x = 0; x < width; x++) {
                    int c = rgb;
                    if (disc) {
                        // The offsets are taken from each pixel's centre, hence the 0.5.
                        double dx = x - width / 2.0 + 0.5;
                        double dy = y - height / 2.0 + 0.5;
                        // The radius is width/2 − 2, which leaves a 2-pixel white margin; it also
                        // depends on width only, so a non-square image still gets that radius.
                        c = dx * dx + dy * dy <= (width / 2.0 - 2) * (width / 2.0 - 2) ? rgb : 0xFFFFFF;
                    } else if ((x / 16) % 2 == 1) {
                        c = ((rgb >> 1) & 0x7F7F7F) + 0x404040;
                    }
                    pixels.write((c >> 16) & 0xFF);
                    pixels.write((c >> 8) & 0xFF);
                    pixels.write(c & 0xFF);
                }
            }
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            // DeflaterOutputStream writes a zlib stream, which is the format PNG requires for IDAT
            // data.
            try (DeflaterOutputStream z = new DeflaterOutputStream(zipped, new Deflater(9))) {
                z.write(pixels.toByteArray());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            writeInt(header, width);
            writeInt(header, height);
            // Bit depth 8 and colour type 2 (truecolour RGB), followed by zero for compression,
            // filter and interlace.
            header.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", zipped.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A chunk is its length, type, data, then a CRC computed over the type and data only, not the
     * length.
     */
    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        out.write(name);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        // The cast keeps the low 32 bits of the CRC's unsigned long value.
        writeInt(out, (int) crc.getValue());
    }

    /**
     * Writes the int big-endian. write(int) keeps only the low 8 bits of its argument, so the
     * shifts need no mask.
     */
    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
