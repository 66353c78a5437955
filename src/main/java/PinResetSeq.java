import java.io.FileInputStream;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Reset POID_IDS2 database sequence in a MultiDB envirionment. Perform following steps:
 * 1. create a database connection to all MultiDB instances and read POID_IDS2 sequence
 *    number values. Determine maximum value.
 * 2. Reset POID_IDS2 sequence number values in all MultiDB instances. Perform following:
 *     Calculate new number NN = MaxNum + dbInstanceIndex + 4096.
 *     Where MaxNum is maximum value of the POID_IDS2 sequence number among all MultiDB
 *     instances, dbInstanceIndex is an index of the MultiDB instance (0..n). 
 *     Number 4096 is used to create a gap between new POID_IDS2 sequence number values 
 *     in all MultiDB instances. 
 *     For Oracle, issue following SQL statements to the database:
 *       DROP SEQUENCE poid_ids2;
 *       CREATE SEQUENCE poid_ids2 START WITH NN INCREMENT BY <mMultiDbInstanceCnt>;
 *     For DB2, issue:
 *       ALTER SEQUENCE poid_ids2 RESTART WITH NN INCREMENT BY <mMultiDbInstanceCnt>;
 * 3. Test that sequence pin_reset_seq exists in the Primary MultiDB instance. If pin_reset_seq
 *    does not exists in the Primary MultiDB instance, issue a sql statement:
 *      CREATE SEQUENCE pin_reset_seq START WITH MaxNum MAXVALUE MaxNum;
 */
public class PinResetSeq {


    /**
     * Exit status 1 means wrong arguments, 2 an unreadable configuration file, 3 any failure after
     * the instances are read, and 0 success.
     */
    public static void main(String[] args)
    {
        //
        // Read and save the command line argument: the configuration file name
        //
        String config = null;

        if (args.length == 1) {
            config = args[0];
        } 
        else {
            System.err.println("usage: java PinResetSeq <config_file_name>");
            System.exit(1);
        }

        //
        // open log file and start logging
        //
        String  logFileName = "pin_reset_seq.log";
        // The log is opened in append mode and must be opened before any sysLog call, since sysLog
        // writes to its stream.
        SystemLog.redirectLogOutput(logFileName);
        SystemLog.sysLog(SystemLog.LOG_NOTICE, "PinResetSeq: *** start ***");

        //
        // read and parse configuration file, print all properties to the log
        //
        Properties  properties = new Properties();
        try (FileInputStream configStream = new FileInputStream(config)) {
            //
            // read configuration file, log properties with passwords masked
            //
            properties.load(configStream);
            SystemLog.sysLog(SystemLog.LOG_DEBUG, "configuration file: " + config);
            Properties  loggedProperties = new Properties();
            loggedProperties.putAll(properties);
            for (Object key : properties.keySet()) {
                // This is the same suffix as the password keys read below, so every instance
                // password is masked in the log.
                if (key.toString().endsWith("_user_password")) {
                    loggedProperties.setProperty(key.toString(), "********");
                }
            }
            loggedProperties.list(SystemLog.logPrintStream);

        } catch (Exception e) {
            System.out.println (e.getMessage());
            // Configuration failures are reported on standard output only; the log holds just the
            // start notice.
            System.exit(2);
        }


        // read all MultiDB instance attributes from the configuration file into the 
        // hashtable. The hashtable is used to keep MultiDB instances for easy iteration.
        //
        Hashtable           multidbInstances = new Hashtable();
        MultidbInstance     instance = null;
        MultidbInstance     multidbPrimary = null;
        // Instance keys are numbered from 1 and must be contiguous; the first index without an
        // _instance_name entry ends the scan, so later entries are ignored.
        int                 multidbInstanceIndex = 1;

        while(true) {

            instance = new MultidbInstance();
            instance.mInstanceName = properties.getProperty("0.0.0." + multidbInstanceIndex + 
                                                         "_instance_name");

            if (instance.mInstanceName == null) { 
                // no more instances to iterate
                break; 
            }

            SystemLog.sysLog(SystemLog.LOG_INFO, "reading multidb instance: " + instance.mInstanceName);

            instance.mUserName = properties.getProperty("0.0.0." + multidbInstanceIndex + "_user_name");
            instance.mUserPassword = properties.getProperty("0.0.0." + multidbInstanceIndex + 
                                                         "_user_password");
            instance.mConnectionUrl = properties.getProperty("0.0.0." + multidbInstanceIndex +
                                                          "_connection_url");
            // A missing value, or any value other than "true", reads as false. If several
            // instances are marked primary, the last one read wins.
            instance.mPrimary = (Boolean.valueOf(properties.getProperty("0.0.0." + multidbInstanceIndex +
                                                             "_primary"))).booleanValue();
            if (instance.mPrimary == true) {
                multidbPrimary = instance;
            }

            instance.mInfranetName = "0.0.0." + multidbInstanceIndex;
            // Keys are the infranet names, so each instance is stored once.
            multidbInstances.put("0.0.0." + multidbInstanceIndex, instance);
            multidbInstanceIndex++;
        }

        // decrement so that the value holds the number of MultiDB instances read
        multidbInstanceIndex--;

        // From here multidbInstanceIndex holds the number of instances read, and it becomes the
        // sequence increment below.
        SystemLog.sysLog(SystemLog.LOG_INFO, "primary MultiDB Instance: ");
        if (multidbPrimary != null) {
            SystemLog.sysLog(SystemLog.LOG_INFO, multidbPrimary.toString());
        }


        String      driverName = null;
        boolean     oracleDb = true;

        // put entire logic inside the try block
        try {

            // without a primary instance pin_reset_seq has no home, so no instance is touched
            if (multidbPrimary == null) {
                throw new Exception("no primary MultiDB instance in " + config);
            }

            // open database connection to all MultiDB instances
            //
            SystemLog.sysLog(SystemLog.LOG_INFO, "step: create a database connection to all MultiDB instances: " );
            // Hashtable enumeration follows no index order, so the first instance seen and the
            // counter values below do not follow the configuration numbering.
            Enumeration multidbIterator = multidbInstances.elements();
            while (multidbIterator.hasMoreElements()) {

                // get next instance from the list
                instance = (MultidbInstance)multidbIterator.nextElement();

                // determine driver name once - at the first iteration
                if (driverName == null) {
                    // assume that the database type is Oracle if connection url starts
                    // with "jdbc:oracle" string
                    if (instance.mConnectionUrl.regionMatches(true, 0, "jdbc:oracle", 0, 11) == true) {
                        // The driver is chosen from the first URL seen only, and every instance is
                        // treated as the same database type. A null URL throws here and ends with
                        // status 3.
                        driverName = "oracle.jdbc.driver.OracleDriver";
                        oracleDb = true;
                    } else {
                        driverName = "COM.ibm.db2.jdbc.app.DB2Driver";
                        oracleDb = false;
                    }
                    Class.forName(driverName);  // load driver class
                    SystemLog.sysLog(SystemLog.LOG_INFO, "loaded driver = " + driverName);
                }

                // Create database connection and save it in the instance
                instance.mConnection = DriverManager.getConnection(instance.mConnectionUrl,
                                                       instance.mUserName, instance.mUserPassword);

                System.out.println("instance = " + instance.mConnectionUrl +
                                   ", MultiDB type = " +
                                   (instance.mPrimary ? "primary" : "secondary"));
                SystemLog.sysLog(SystemLog.LOG_INFO, "opened connection = " + instance.mConnectionUrl);
            }


            ResultSet       resultSet = null;
            Statement       stmt = null;

            // create statement objects for each instance to execute queries
            //
            SystemLog.sysLog(SystemLog.LOG_INFO, "step: determine POID_IDS2 sequence number values of all MultiDB instances: " );
            String  seqQuery = null;
            // Reading through nextval advances each POID_IDS2 sequence by one, so the maximum
            // found is a value already handed out.
            if (oracleDb) {
                // command for Oracle DB
                seqQuery =  "SELECT poid_ids2.nextval FROM dual";
            } else {
                // command for DB2
                seqQuery = "VALUES NEXTVAL FOR poid_ids2";
            }

            // This stays 0 if no instance returns a larger value.
            long    maxSeqValue = 0;

            // iterate through all MultiDB instances and find maximum value
            // of the POID_IDS2 sequence
            multidbIterator = multidbInstances.elements();
            while (multidbIterator.hasMoreElements()) {

                // get next instance from the list
                instance = (MultidbInstance)multidbIterator.nextElement();

                // create new statement
                stmt = instance.mConnection.createStatement();

                // Execute a query to get current value of the POID_IDS2 sequence
                resultSet = stmt.executeQuery(seqQuery);
                SystemLog.sysLog(SystemLog.LOG_DEBUG, seqQuery);

                if (resultSet.next() == true) {
                    System.out.println("instance = " + instance.mInstanceName +
                                       ", current POID_IDS2 number = " + 
                                       resultSet.getLong(1));
                    SystemLog.sysLog(SystemLog.LOG_INFO, "instance = " + instance.mInstanceName +
                                    ", current POID_IDS2 number = " + resultSet.getLong(1));
                    // compare returned value with current max, remember
                    // the largest value
                    if (resultSet.getLong(1) > maxSeqValue ) {
                        maxSeqValue = resultSet.getLong(1);
                    }
                }
                resultSet.close();
                // The statement stays open on the instance and is reused by the reset,
                // pin_reset_seq and close steps.
                instance.mStmt = stmt;
            }

            System.out.println ("maxSeqValue = " + maxSeqValue);
            SystemLog.sysLog (SystemLog.LOG_NOTICE, "maxSeqValue = " + maxSeqValue);
            System.out.println ("instanceCnt = " + multidbInstanceIndex);
            SystemLog.sysLog (SystemLog.LOG_NOTICE, "instanceCnt = " + multidbInstanceIndex);

            // update sequence POID_IDS2 in each MultiDB instance
            //
            SystemLog.sysLog(SystemLog.LOG_INFO, "step: reset POID_IDS2 sequence number values of all MultiDB instances: " );
            // this value is used to make a gap to the current number of the sequence
            int     schemaSeqGap = 4096;

            // iterate through all MultiDB instances and reset the sequence using
            // the statement object saved in each instance
            int     counter = 0;
            long    newSeqValue = 0;
            String  tmpQuery = null;

            multidbIterator = multidbInstances.elements();
            while (multidbIterator.hasMoreElements()) {

                // get next instance from the list
                instance = (MultidbInstance)multidbIterator.nextElement();

                // Each instance gets a distinct start and all share the increment, so their values
                // never collide. For example, max 1000 with three instances gives starts 5096,
                // 5097 and 5098; the first then yields 5096, 5099, 5102, and the second yields
                // 5097, 5100, 5103.
                newSeqValue = maxSeqValue + counter + schemaSeqGap;
                SystemLog.sysLog(SystemLog.LOG_INFO, "instance = " + instance.mInstanceName +
                                ", newStartValue = " + newSeqValue);

                stmt = instance.mStmt;

                if (oracleDb) {
                    // commands for Oracle DB
                    tmpQuery = "DROP SEQUENCE poid_ids2";
                    // Between the drop and the create the sequence does not exist in this
                    // instance; if the create fails, it stays missing and the run exits with
                    // status 3.
                    stmt.executeUpdate(tmpQuery);
                    SystemLog.sysLog(SystemLog.LOG_DEBUG, tmpQuery);
                    tmpQuery =  "CREATE SEQUENCE poid_ids2 START WITH " + newSeqValue +
                                " INCREMENT BY " + multidbInstanceIndex;
                    stmt.executeUpdate(tmpQuery);
                    SystemLog.sysLog(SystemLog.LOG_DEBUG, tmpQuery);
                } else {
                    // command for DB2
                    tmpQuery = "ALTER SEQUENCE poid_ids2 RESTART WITH " + newSeqValue +
                               " INCREMENT BY " + multidbInstanceIndex;
                    stmt.executeUpdate(tmpQuery);
                    SystemLog.sysLog(SystemLog.LOG_DEBUG, tmpQuery);
                }

                System.out.println("instance = " + instance.mInstanceName +
                                   ", new POID_IDS2 number = " + newSeqValue +
                                   ", increment by = " + multidbInstanceIndex);

               counter++;
            }

            // Test if new sequence named pin_reset_seq is already exists. If not,
            // create that sequence. Test if 'pin_reset_seq' sequence exists using
            // the primary MultiDB instance
            //
            SystemLog.sysLog(SystemLog.LOG_INFO, "step: test if new sequence 'pin_reset_seq' "+
                                                 "need to be created in primary MultiDB instance");

            // multidbPrimary was checked before any connection was opened.
            stmt = multidbPrimary.mStmt;
            // use try { } block to trap SQLException - if executed query throws
            // SQLException, we can reasonably guess that the pin_reset_seq sequence 
            // does not exist and can be created
            //
            try {

                if (oracleDb) {
                    // command for Oracle DB
                    tmpQuery = "SELECT pin_reset_seq.nextval FROM dual";
                } else {
                    // command for DB2
                    tmpQuery = "VALUES NEXTVAL FOR pin_reset_seq";
                }
                SystemLog.sysLog(SystemLog.LOG_DEBUG, tmpQuery);
                // Only whether the query throws matters. Its result is not read, and it advances
                // pin_reset_seq when the sequence is present.
                stmt.executeQuery(tmpQuery);

                // If we are here - it means that executeQuery() did not throw an exception.
                // It means that sequence pin_reset_seq is already exists, we don't do
                // anything in this case.
                SystemLog.sysLog(SystemLog.LOG_INFO, "instance = " + multidbPrimary.mInstanceName +
                                ", pin_reset_seq already exists");

            } 
            catch (SQLException e) { 
                // handle sequence does not exists exception here

                // ORA-02289: sequence does not exist

                if (oracleDb == true && e.getErrorCode() != 2289) {
                    // it's an Oracle database but error code is different from 2289,
                    // in this case it's something different and the sequence probably
                    // exists
                    SystemLog.sysLog(SystemLog.LOG_INFO, "instance = " + 
                            multidbPrimary.mInstanceName + ", pin_reset_seq already exists");
                } else {

                    // Start and maximum are both maxSeqValue, so the sequence can yield only that
                    // single value. For DB2, any SQLException from the probe reaches this
                    // statement, and a failure here goes to the outer handler.
                    tmpQuery = "CREATE SEQUENCE pin_reset_seq START WITH " + maxSeqValue +
                               " MAXVALUE " + maxSeqValue;

                    stmt.executeUpdate(tmpQuery);
                    System.out.println("created sequence pin_reset_seq in instance = " + 
                                        multidbPrimary.mInstanceName);
                    SystemLog.sysLog(SystemLog.LOG_DEBUG, tmpQuery);
                }

            } 

            // close all statement and connection objects
            //
            SystemLog.sysLog(SystemLog.LOG_INFO, "step: close database connections to all MultiDB instances");

            multidbIterator = multidbInstances.elements();
            while (multidbIterator.hasMoreElements()) {

                // get next instance from the list
                instance = (MultidbInstance)multidbIterator.nextElement();

                // close statement and connection objects
                instance.mStmt.close();
                // Statements are closed before their connections; this loop runs only when every
                // earlier step succeeded.
                instance.mConnection.close();

                SystemLog.sysLog(SystemLog.LOG_INFO, "closed connection = " + instance.mConnectionUrl);
            }

            //
            // log finish of this program
            //
            SystemLog.sysLog(SystemLog.LOG_NOTICE, "PinResetSeq: *** finish ***");

        } catch(Exception e) {
            System.out.println("exception: " + e);
            e.printStackTrace(SystemLog.logPrintStream);
            // Any failure after reading the configuration ends here, and open connections are left
            // to process exit.
            System.exit(3);
        }

        System.exit(0);
    }
}
