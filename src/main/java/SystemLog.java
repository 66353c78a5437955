import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SystemLog {

    //
    // Brief logging API description:
    //
    // sysLog(int priority, String logMessage) - main method where "priority" is a 
    // logging level and logMessage is a string to log. Parameter priority is one of 
    // 8 priorities described below. For example, if logging level is set to LOG_INFO,
    // only messages with priority from LOG_EMERG to LOG_INFO will be logged.
    //
    // setLogMask(int priority, boolean priorities) - if second argument is set, sets logging
    // level by enabling logging for all priorities up to the specified priority. Otherwise
    // enables logging for the specified priority only.
    //
    public static final int LOG_EMERG = 0;
    public static final int LOG_ALERT = 1;
    public static final int LOG_CRIT = 2;
    public static final int LOG_ERR = 3;
    public static final int LOG_WARNING = 4;
    public static final int LOG_NOTICE = 5;
    public static final int LOG_INFO = 6;
    public static final int LOG_DEBUG = 7;
    /**
     * Bit n enables priority n; with all eight bits set, every priority is logged until setLogMask
     * is called.
     */
    private static byte maskpri = (byte)~0;

    // SimpleDateFormat is not thread-safe: only the synchronized sysLog below uses it.
    private static SimpleDateFormat dateFormat = 
        new SimpleDateFormat("MM/dd/yy HH:mm:ss:SSS");

    // Log file streams, set by redirectLogOutput().
    //
    private static FileOutputStream logOutputStream = null;
    /**
     * This stays null until redirectLogOutput succeeds, and sysLog assumes it is set.
     */
    public static PrintStream logPrintStream = null;

    public static void redirectLogOutput(String fileName)
    {

        try {

            // close the log file of an earlier redirect
            if (logPrintStream != null) {
                logPrintStream.close();
            }
            logOutputStream = new FileOutputStream(fileName, true);
            logPrintStream = new PrintStream(logOutputStream);

        } catch (FileNotFoundException e) {
            System.out.println ("exception: " + e);
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static synchronized void sysLog(int priority, String threadName, String logMessage)
    {
        // For example, with mask 0x7F, LOG_DEBUG gives 1<<7 = 128, and 128 & 127 = 0, so the
        // message is dropped.
        if (0 != ((1 << priority) & maskpri)) {
        logPrintStream.println(threadName + " - "  + 
                    dateFormat.format(new Date()) + " - " +
                    logMessage);
        }
    }

    public static void sysLog(int priority, String logMessage)
    {
        sysLog (priority, Thread.currentThread().getName(), logMessage);
    }

    public static void setLogMask(int priority, boolean priorities)
    {
        if(!priorities) {
            maskpri = (byte)(1 << priority);
        } else {
            // This sets bits 0 through priority: LOG_INFO gives (1<<7)-1 = 0x7F, and LOG_DEBUG
            // gives 255, which as a byte is -1 and still enables all priorities.
            maskpri = (byte)((1 << (priority + 1)) - 1);
        }
    }

}
