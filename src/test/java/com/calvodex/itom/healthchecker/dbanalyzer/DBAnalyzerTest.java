/*
 * Integration tests that run DBAStarter against a PostgreSQL database on localhost and assert on
 * records of the dbanalyzer logger. A handler attached before and removed after each test stores
 * each record as its level plus formatted message in logs. healthCheck recreates the device and
 * interface tables and runs a full check, and logged searches the collected lines. The expected
 * findings depend on the conf file read from the working directory.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.nms.util.FileConstants;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import static org.junit.Assert.*;

public class DBAnalyzerTest {

    /**
     * Held in a static field so the named logger shared with DBAStarter stays the instance the
     * handler is attached to.
     */
    private static final Logger logger = Logger.getLogger("dbanalyzer");
    private final List<String> logs = new ArrayList<>();
    private final Handler handler = new Handler() {
        public void publish(LogRecord record) {
            // formatMessage fills the {n} placeholders; with the message's leading space a warning
            // reads 'WARNING  [DB_ANALYZER] ...' with two spaces.
            logs.add(record.getLevel() + " " + new SimpleFormatter().formatMessage(record));
        }
        public void flush() {}
        public void close() {}
    };

    @Before
    public void addHandler() {
        logger.addHandler(handler);
    }

    @After
    public void removeHandler() {
        logger.removeHandler(handler);
    }

    private void healthCheck(String tablesSql) throws Exception {
        try (Connection con = DriverManager.getConnection("jdbc:postgresql://localhost:5432/test", "postgres", "")) {
            // One execute call carries several ';'-separated statements, and dropping first gives
            // each test a fresh schema.
            con.createStatement().execute("DROP TABLE IF EXISTS interface, device; " + tablesSql);
        }
        // Empty props make the starter's DBAType lookup null.
        new DBAStarter(DBAConstants.DBAType.STANDALONE).doDBHealthCheck(new Properties());
    }

    private boolean logged(String text) {
        return logs.stream().anyMatch(line -> line.contains(text));
    }

    @Test
    public void restartActionPicksTypeFromPropsAndDeletesFile() throws Exception {
        try (FileWriter writer = new FileWriter(FileConstants.RESTART_DBAACTION_PROPS)) {
            writer.write("IS_SHC_RESTART=true\n");
        }
        // With the restart file present, the executor is expected to run a check with PPM as both
        // starter and type, then delete the file and clear isRestartAction.
        DBARestartExecutor.getInstance().checkAndPerformRestartAction();
        assertTrue(logged("INFO DBAnalyzer health check started :: starter PPM :: DBAType PPM"));
        assertTrue(logged("Entered into preAnalyzerUtil"));
        assertFalse(new File(FileConstants.RESTART_DBAACTION_PROPS).exists());
        assertNull(System.getProperty("isRestartAction"));

        // Without the file, the second call is expected to start a STANDALONE check typed
        // SCHEDULER.
        DBARestartExecutor.getInstance().checkAndPerformRestartAction();
        assertTrue(logged("DBAnalyzer health check started :: starter STANDALONE :: DBAType SCHEDULER"));
    }

    @Test
    public void healthCheckReportsEachMismatchAndCallsItsHook() throws Exception {
        // Breaks every check once: name is nullable, not uniquely indexed, varchar(200), and has
        // one NULL and two 'x' rows; id is int4; the key is (id, ip); device_name_ip_key is
        // missing; interface row 1 points to device 9.
        healthCheck("CREATE TABLE device (id int4, name varchar(200), ip varchar(40), PRIMARY KEY (id, ip));"
                + " INSERT INTO device VALUES (1, NULL, 'a'), (2, 'x', 'b'), (3, 'x', 'c');"
                + " CREATE TABLE interface (id int8 PRIMARY KEY, device_id int8 NOT NULL); INSERT INTO interface VALUES (1, 9)");
        for (String finding : new String[]{"NullCol device [name]", "UniqueCol device [name]", "SizeRed device {name=100}",
                "DataTypeComp device {id=int8}", "PKConsMod device [id, ip]", "UKConsMod device {device_name_ip_key=[name, ip]}",
                "ColumnNullRows device [name]", "DuplicateRows device [name]", "OrphanedRows interface [device_id:device.id]"}) {
            // Splits into check, table and logged value, with a limit of 3 because the value
            // itself may contain spaces.
            String[] part = finding.split(" ", 3);
            assertTrue(logs.contains("WARNING  [DB_ANALYZER] " + part[0] + " mismatch in tableName :: " + part[1] + " :: " + part[2]));
            assertTrue(logs.contains("WARNING  [DB_ACTION] " + part[0] + "Action flow is not specified externally for tableName :: " + part[1]));
        }
        // Nine findings, each logged once by mismatch and once as a [DB_ACTION] warning, give 18,
        // so no other check fired.
        assertEquals(18, logs.stream().filter(line -> line.startsWith("WARNING")).count());

        logs.clear();
        // This schema satisfies every check, so only INFO records are expected.
        healthCheck("CREATE TABLE device (id int8 PRIMARY KEY, name varchar(100) NOT NULL UNIQUE, ip varchar(40),"
                + " CONSTRAINT device_name_ip_key UNIQUE (name, ip)); INSERT INTO device VALUES (1, 'x', 'a');"
                + " CREATE TABLE interface (id int8 PRIMARY KEY, device_id int8 NOT NULL REFERENCES device); INSERT INTO interface VALUES (1, 1)");
        assertTrue(logged("Entered into preAnalyzerUtil"));
        assertFalse(logged("WARNING") || logged("SEVERE"));
    }

    @Test
    public void missingTableIsReportedAndNextTableStillChecked() throws Exception {
        // device is absent, so analyzeTable throws for it, and interface's device_id is nullable
        // here, giving NullCol.
        healthCheck("CREATE TABLE interface (id int8 PRIMARY KEY, device_id int8)");
        assertTrue(logged("SEVERE Exception occurred in analyzing tableName :: device"));
        assertTrue(logged("NullCol mismatch in tableName :: interface :: [device_id]"));
    }

    @Test
    public void hookWithNullTableNameReportsFailure() {
        StringBuilder actionFailureMessage = new StringBuilder();
        // Null connection and table name; the hook is expected to record the failure in the
        // builder rather than throw.
        new DBAExternalHooks().doNullColActionExternally(null, null, List.of(), actionFailureMessage);
        assertTrue(actionFailureMessage.toString().contains("NullPointerException"));
    }
}
