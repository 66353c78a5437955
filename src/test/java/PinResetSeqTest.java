/*
 * Tests PinResetSeq by starting it as a separate java process in a fresh temporary directory, with
 * file-backed databases that the test itself prepares and then reads back. The urls helper builds
 * one JDBC URL for each instance. seed creates each instance's POID_IDS2 sequence, configure
 * writes pin.properties, and run launches the program and records its exit status. next,
 * assertReset and log then check the sequence values and the log file the program left behind. The
 * exit statuses checked here are 1 without arguments, 2 for a missing configuration, 3 without a
 * primary instance and 0 on success.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs PinResetSeq as its users do, in a java process of its own with the test's class path, so
 * that the stand-in drivers in stubs/ serve its instances.
 */
public class PinResetSeqTest {

    /**
     * JUnit supplies a new directory for each test; it is the child's working directory, so
     * pin.properties, the log and the database files all land there.
     */
    @TempDir
    Path dir;

    /**
     * Set by run; read it only after a run call.
     */
    private int exitStatus;

    /** Runs the program in dir and returns its standard error; the exit status goes to exitStatus. */
    private String run(String... args) throws Exception
    {
        // The four leading slots hold the java executable, -cp, the class path and the main class;
        // the program's arguments follow from index 4.
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "-cp";
        // Passing this JVM's class path lets the child load the same drivers that seed and next
        // use.
        command[2] = System.getProperty("java.class.path");
        command[3] = "PinResetSeq";
        System.arraycopy(args, 0, command, 4, args.length);
        // Output goes to files rather than pipes, so a chatty child cannot block on a full pipe
        // while waitFor is waiting.
        Process process = new ProcessBuilder(command).directory(dir.toFile())
            .redirectOutput(dir.resolve("out.txt").toFile())
            .redirectError(dir.resolve("err.txt").toFile()).start();
        // waitFor returns only after the child exits, so err.txt is complete when it is read.
        exitStatus = process.waitFor();
        return Files.readString(dir.resolve("err.txt"));
    }

    private String log() throws Exception
    {
        return Files.readString(dir.resolve("pin_reset_seq.log"));
    }

    /** Writes a configuration of one instance a URL, each with its own password. */
    private void configure(int primary, String... urls) throws Exception
    {
        StringBuilder config = new StringBuilder();
        for (int i = 1; i <= urls.length; i++) {
            String key = "0.0.0." + i;
            config.append(key + "_instance_name=pin" + i + "\n")
                  .append(key + "_user_name=pin\n")
                  .append(key + "_user_password=secret" + i + "\n")
                  .append(key + "_connection_url=" + urls[i - 1] + "\n")
                  .append(key + "_primary=" + (i == primary) + "\n");
        }
        Files.writeString(dir.resolve("pin.properties"), config);
    }

    /** Gives the instance of the i-th URL its POID_IDS2 sequence through the stand-in driver. */
    private void seed(String[] urls, long... starts) throws Exception
    {
        for (int i = 0; i < urls.length; i++) {
            try (Connection c = DriverManager.getConnection(urls[i], "pin", "secret" + (i + 1));
                 Statement s = c.createStatement()) {
                s.execute("CREATE SEQUENCE poid_ids2 START WITH " + starts[i]);
            }
        }
    }

    /** Runs the query count times in the instance of the i-th URL and returns the values. */
    private long[] next(String url, int i, String query, int count) throws Exception
    {
        // Here i is 1-based, unlike the 0-based index in seed.
        try (Connection c = DriverManager.getConnection(url, "pin", "secret" + i);
             Statement s = c.createStatement()) {
            long[] values = new long[count];
            for (int n = 0; n < count; n++) {
                try (ResultSet r = s.executeQuery(query)) {
                    r.next();
                    values[n] = r.getLong(1);
                }
            }
            return values;
        }
    }

    private String[] urls(String prefix, int count)
    {
        String[] urls = new String[count];
        for (int i = 0; i < count; i++) {
            urls[i] = prefix + dir.resolve("pin" + (i + 1)).toAbsolutePath();
        }
        return urls;
    }

    /** Checks that the next POID_IDS2 values start at max + 4096, one apart, each stepping by the count. */
    private void assertReset(String[] urls, String query, long max) throws Exception
    {
        // With 3 instances, each instance's consecutive values must differ by 3, and with max 2500
        // the sorted first values must be 6596, 6597 and 6598.
        long[] starts = new long[urls.length];
        for (int i = 0; i < urls.length; i++) {
            long[] values = next(urls[i], i + 1, query, 2);
            assertEquals(urls.length, values[1] - values[0]);
            starts[i] = values[0];
        }
        // Sorting drops the question of which instance received which offset.
        Arrays.sort(starts);
        for (int i = 0; i < urls.length; i++) {
            assertEquals(max + 4096 + i, starts[i]);
        }
    }

    @Test
    public void noArgumentPrintsUsageAndExits1() throws Exception
    {
        assertTrue(run().contains("usage: java PinResetSeq <config_file_name>"));
        assertEquals(1, exitStatus);
    }

    @Test
    public void missingConfigurationExits2AfterTheStartNotice() throws Exception
    {
        // The log is checked although the file is absent, because the start notice must come
        // before the configuration is read.
        run("no-such-file.properties");
        assertEquals(2, exitStatus);
        assertTrue(log().contains("PinResetSeq: *** start ***"));
    }

    @Test
    public void resetsOracleInstancesAndCreatesPinResetSeqInThePrimaryOnce() throws Exception
    {
        // Loading the class runs its static block, which registers the driver with this JVM's
        // DriverManager for seed and next.
        Class.forName("oracle.jdbc.driver.OracleDriver");
        String[] urls = urls("jdbc:oracle:thin:@localhost:1521:", 3);
        // The largest start, 2500, is in the second instance, which configure also makes the
        // primary.
        seed(urls, 1000, 2500, 300);
        configure(2, urls);

        run("pin.properties");
        assertEquals(0, exitStatus);
        assertReset(urls, "SELECT poid_ids2.nextval FROM dual", 2500);
        assertEquals(2500, next(urls[1], 2, "SELECT pin_reset_seq.nextval FROM dual", 1)[0]);
        for (int i : new int[] { 0, 2 }) {
            SQLException e = assertThrows(SQLException.class,
                () -> next(urls[i], i + 1, "SELECT pin_reset_seq.nextval FROM dual", 1));
            // 2289 is the code the Oracle driver gives a missing sequence.
            assertEquals(2289, e.getErrorCode());
        }
        String log = log();
        assertTrue(log.contains("PinResetSeq: *** start ***"));
        assertTrue(log.contains("PinResetSeq: *** finish ***"));
        // No configured password may reach the log.
        assertFalse(log.contains("secret"));

        // pin_reset_seq now exists and is left alone
        run("pin.properties");
        assertEquals(0, exitStatus);
        // The second run must detect the existing sequence and exit normally.
        assertTrue(log().contains("instance = pin2, pin_reset_seq already exists"));
    }

    @Test
    public void withoutAPrimaryInstanceExits3BeforeTouchingAnInstance() throws Exception
    {
        Class.forName("oracle.jdbc.driver.OracleDriver");
        String[] urls = urls("jdbc:oracle:thin:@localhost:1521:", 2);
        seed(urls, 1000, 2500);
        configure(0, urls);

        run("pin.properties");
        assertEquals(3, exitStatus);
        // Unchanged first values show the program stopped before changing any instance.
        assertEquals(1000, next(urls[0], 1, "SELECT poid_ids2.nextval FROM dual", 1)[0]);
        assertEquals(2500, next(urls[1], 2, "SELECT poid_ids2.nextval FROM dual", 1)[0]);
        assertTrue(log().contains("no primary MultiDB instance"));
        assertFalse(log().contains("PinResetSeq: *** finish ***"));
    }

    @Test
    public void resetsDb2InstancesAndCreatesPinResetSeqInThePrimary() throws Exception
    {
        Class.forName("COM.ibm.db2.jdbc.app.DB2Driver");
        String[] urls = urls("jdbc:db2:", 2);
        seed(urls, 700, 1200);
        configure(1, urls);

        run("pin.properties");
        assertEquals(0, exitStatus);
        // With max 1200 and 2 instances, the sorted first values must be 5296 and 5297.
        assertReset(urls, "VALUES NEXTVAL FOR poid_ids2", 1200);
        assertEquals(1200, next(urls[0], 1, "VALUES NEXTVAL FOR pin_reset_seq", 1)[0]);
        // Only the exception type is checked, since the DB2 driver maps no error code.
        assertThrows(SQLException.class, () -> next(urls[1], 2, "VALUES NEXTVAL FOR pin_reset_seq", 1));
    }
}
