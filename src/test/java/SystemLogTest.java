/*
 * Checks SystemLog.setLogMask by logging one message at every priority from LOG_EMERG to LOG_DEBUG
 * into a new file, then reading back the number that ends each line.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SystemLogTest {

    /** Logs one message at each priority and returns the priorities that reached the log. */
    private static List<Integer> logged(Path log) throws Exception
    {
        SystemLog.redirectLogOutput(log.toString());
        for (int priority = SystemLog.LOG_EMERG; priority <= SystemLog.LOG_DEBUG; priority++) {
            SystemLog.sysLog(priority, "priority " + priority);
        }
        // Flushing first makes the file complete before it is read.
        SystemLog.logPrintStream.flush();
        List<Integer> priorities = new ArrayList<>();
        for (String line : Files.readAllLines(log)) {
            // The priority is the text after the last space, taken from the message itself.
            priorities.add(Integer.valueOf(line.substring(line.lastIndexOf(' ') + 1)));
        }
        return priorities;
    }

    @Test
    public void setLogMaskPassesUpToThePriorityOrThatPriorityAlone(@TempDir Path dir) throws Exception
    {
        SystemLog.setLogMask(SystemLog.LOG_WARNING, true);
        // With true, every priority up to and including LOG_WARNING, 0 through 4, passes; with
        // false, only 4 does.
        assertEquals(List.of(0, 1, 2, 3, 4), logged(dir.resolve("upTo.log")));

        SystemLog.setLogMask(SystemLog.LOG_WARNING, false);
        assertEquals(List.of(4), logged(dir.resolve("alone.log")));
    }
}
