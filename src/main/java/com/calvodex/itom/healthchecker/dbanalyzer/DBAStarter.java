/*
 * Reads per-table expectations from a properties file, opens one JDBC connection from its url,
 * user and password, and checks each listed table. Structure (nullability, unique indexes, column
 * sizes, types, primary and unique keys) is checked through DatabaseMetaData, and data (null,
 * duplicate and orphaned rows) through existence queries. doDBHealthCheck drives the table loop,
 * analyzeTable runs the checks in a fixed order, mismatch logs each finding and gates its hook
 * call, and list and map parse the comma-separated conf values. The connection and the hooks
 * object are shared by every table, and preAnalyzerUtil is called once before the first table.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import java.io.FileReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Compares the tables described in the conf file with the live database and hands each mismatch
 * to its table's hook in DBAExternalHooks. Failures are logged, never thrown.
 */
public class DBAStarter {

    /**
     * Same logger name as the test's, so a handler attached there receives every record logged
     * here.
     */
    private static Logger logger = Logger.getLogger("dbanalyzer");
    /**
     * Only appears in the start log line; the type handed to the hooks comes from initializeProps
     * instead.
     */
    private final DBAConstants.DBAType dbaType;

    public DBAStarter(DBAConstants.DBAType dbaType) {
        this.dbaType = dbaType;
    }

    /**
     * Conf keys read here are url, user, password, baseBuildNumber and tables. A missing conf
     * file, a failed connection or a baseBuildNumber that is not an integer lands in the outer
     * catch and ends the run before any table is checked.
     */
    public void doDBHealthCheck(Properties initializeProps) {
        try {
            Properties conf = new Properties();
            try (FileReader fileReader = new FileReader(DBAConstants.DBA_CONF_FILE)) {
                conf.load(fileReader);
            }
            try (Connection con = DriverManager.getConnection(conf.getProperty("url"), conf.getProperty("user"), conf.getProperty("password"))) {
                // Absent key gives null, which is logged and passed on unchanged; a value of
                // another type throws ClassCastException, caught by the outer catch.
                DBAConstants.DBAType type = (DBAConstants.DBAType) initializeProps.get("DBAType");
                logger.log(Level.INFO, "DBAnalyzer health check started :: starter {0} :: DBAType {1}", new Object[]{dbaType, type});
                DBAExternalHooks hooks = new DBAExternalHooks();
                hooks.preAnalyzerUtil(con, Integer.parseInt(conf.getProperty("baseBuildNumber")),
                        "PostgreSQL".equalsIgnoreCase(con.getMetaData().getDatabaseProductName()), type);
                for (String tableName : list(conf, "tables")) {
                    // A fresh builder per table, so failure text from one table's hooks is never
                    // reported under another table.
                    StringBuilder actionFailureMessage = new StringBuilder();
                    try {
                        analyzeTable(con, conf, hooks, tableName, actionFailureMessage);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception occurred in analyzing tableName :: " + tableName, e);
                    }
                    // Runs even after analyzeTable threw, so failures from hooks that ran before
                    // the exception are still reported.
                    if (actionFailureMessage.length() > 0) {
                        logger.log(Level.SEVERE, "{0}Action failed for tableName :: {1} :: {2}", new Object[]{" [DB_ANALYZER] ", tableName, actionFailureMessage});
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in doDBHealthCheck ", e);
        }
    }

    /**
     * Nine checks run in a fixed order, and each hook runs only when its check finds something.
     * Any SQLException or number-parse failure stops all later checks for this table and
     * propagates to doDBHealthCheck.
     */
    private void analyzeTable(Connection con, Properties conf, DBAExternalHooks hooks, String tableName,
                              StringBuilder actionFailureMessage) throws SQLException {
        DatabaseMetaData meta = con.getMetaData();
        Map<String, String> types = new HashMap<>();
        Map<String, Integer> sizes = new HashMap<>();
        List<String> nullable = new ArrayList<>();
        try (ResultSet rs = meta.getColumns(null, null, tableName, null)) {
            while (rs.next()) {
                String col = rs.getString("COLUMN_NAME");
                types.put(col, rs.getString("TYPE_NAME"));
                sizes.put(col, rs.getInt("COLUMN_SIZE"));
                // Columns reported as columnNullableUnknown are not counted as nullable.
                if (rs.getInt("NULLABLE") == DatabaseMetaData.columnNullable) {
                    nullable.add(col);
                }
            }
        }
        // No columns means the table was not found; the exception is caught per table in
        // doDBHealthCheck.
        if (types.isEmpty()) {
            throw new SQLException("Table not found in the database :: " + tableName);
        }
        Map<String, List<String>> uniqueIndexes = new HashMap<>();
        // unique=true limits the rows to unique indexes; columns are grouped by index name in the
        // order the driver returns them.
        try (ResultSet rs = meta.getIndexInfo(null, null, tableName, true, false)) {
            while (rs.next()) {
                uniqueIndexes.computeIfAbsent(rs.getString("INDEX_NAME"), k -> new ArrayList<>()).add(rs.getString("COLUMN_NAME"));
            }
        }
        List<String> pkCols = new ArrayList<>();
        try (ResultSet rs = meta.getPrimaryKeys(null, null, tableName)) {
            while (rs.next()) {
                pkCols.add(rs.getString("COLUMN_NAME"));
            }
        }
        // Per-table conf keys are the table name, a dot and the check name, e.g. device.notNull.
        String key = tableName + ".";
        List<String> notNull = list(conf, key + "notNull");
        List<String> unique = list(conf, key + "unique");

        // The copy is needed because list returns an immutable or fixed-size list that retainAll
        // and removeIf cannot change. Keeps configured not-null columns the database reports
        // nullable, e.g. notNull=name with name nullable gives [name].
        List<String> nullCols = new ArrayList<>(notNull);
        nullCols.retainAll(nullable);
        if (mismatch("NullCol", tableName, nullCols, !nullCols.isEmpty())) {
            hooks.doNullColActionExternally(con, tableName, nullCols, actionFailureMessage);
        }
        List<String> uniqueCols = new ArrayList<>(unique);
        // A column passes only if some index covers exactly that one column; a composite index on
        // (name, ip) does not satisfy name.
        uniqueCols.removeIf(col -> uniqueIndexes.containsValue(List.of(col)));
        if (mismatch("UniqueCol", tableName, uniqueCols, !uniqueCols.isEmpty())) {
            hooks.doUniqueColActionExternally(con, tableName, uniqueCols, actionFailureMessage);
        }
        Map<String, Integer> sizeCols = new LinkedHashMap<>();
        map(conf, key + "maxSize").forEach((col, size) -> {
            // A column missing from the table reads as size 0 and is never flagged. For example,
            // varchar(200) against maxSize name:100 gives {name=100}. A size that is not an
            // integer throws NumberFormatException.
            if (sizes.getOrDefault(col, 0) > Integer.parseInt(size)) {
                sizeCols.put(col, Integer.parseInt(size));
            }
        });
        if (mismatch("SizeRed", tableName, sizeCols, !sizeCols.isEmpty())) {
            hooks.doSizeRedActionExternally(con, tableName, sizeCols, actionFailureMessage);
        }
        Map<String, String> typeCols = map(conf, key + "dataType");
        // Keeps entries whose configured type differs from TYPE_NAME, ignoring case; a column
        // absent from the table maps to null and is always kept. For example, int4 against id:int8
        // leaves {id=int8}.
        typeCols.entrySet().removeIf(entry -> entry.getValue().equalsIgnoreCase(types.get(entry.getKey())));
        if (mismatch("DataTypeComp", tableName, typeCols, !typeCols.isEmpty())) {
            hooks.doDataTypeCompActionExternally(con, tableName, typeCols, actionFailureMessage);
        }
        List<String> pk = list(conf, key + "pk");
        // Checked only when pk is configured, and column order is ignored by comparing sets. The
        // log shows the database's columns while the hook gets both lists, e.g. configured id
        // against a key on (id, ip) logs [id, ip].
        if (mismatch("PKConsMod", tableName, pkCols, !pk.isEmpty() && !new HashSet<>(pk).equals(new HashSet<>(pkCols)))) {
            hooks.doPKConsModActionExternally(con, tableName, pk, pkCols, actionFailureMessage);
        }
        Map<String, List<String>> ukCols = new LinkedHashMap<>();
        for (String name : conf.stringPropertyNames()) {
            if (name.startsWith(key + "uk.")) {
                // Skips the prefix plus the three characters of 'uk.', so
                // device.uk.device_name_ip_key yields device_name_ip_key, the index name looked up
                // below.
                String keyName = name.substring(key.length() + 3);
                List<String> cols = list(conf, name);
                // An index absent from the database compares as an empty set, so it is reported
                // unless the configured list is empty too; column order is ignored.
                if (!new HashSet<>(cols).equals(new HashSet<>(uniqueIndexes.getOrDefault(keyName, List.of())))) {
                    ukCols.put(keyName, cols);
                }
            }
        }
        if (mismatch("UKConsMod", tableName, ukCols, !ukCols.isEmpty())) {
            hooks.doUKConsModActionExternally(con, tableName, ukCols, actionFailureMessage);
        }
        // Data checks run whatever the structural results above were; %2$s is each configured
        // not-null column.
        List<String> nullRowCols = colsWithRows(con, tableName, notNull, "SELECT 1 FROM %1$s WHERE %2$s IS NULL LIMIT 1");
        if (mismatch("ColumnNullRows", tableName, nullRowCols, !nullRowCols.isEmpty())) {
            hooks.doColumnNullRowsActionExternally(con, tableName, nullRowCols, actionFailureMessage);
        }
        // NULLs are excluded because they don't count as duplicates; name values 'x', 'x' give
        // [name].
        List<String> duplicateCols = colsWithRows(con, tableName, unique,
                "SELECT 1 FROM %1$s WHERE %2$s IS NOT NULL GROUP BY %2$s HAVING COUNT(*) > 1 LIMIT 1");
        if (mismatch("DuplicateRows", tableName, duplicateCols, !duplicateCols.isEmpty())) {
            hooks.doDuplicateRowsActionExternally(con, tableName, duplicateCols, actionFailureMessage);
        }
        // fk entries take the form col:parentTable.parentCol; device_id:device.id finds interface
        // rows whose device_id matches no device.id. The hook receives no column list.
        List<String> orphanedFks = colsWithRows(con, tableName, list(conf, key + "fk"),
                "SELECT 1 FROM %1$s c WHERE c.%2$s IS NOT NULL AND NOT EXISTS (SELECT 1 FROM %3$s p WHERE p.%4$s = c.%2$s) LIMIT 1");
        if (mismatch("OrphanedRows", tableName, orphanedFks, !orphanedFks.isEmpty())) {
            hooks.doOrphanedRowsActionExternally(con, tableName, actionFailureMessage);
        }
    }

    /**
     * Logs found through its toString, [..] for lists and {..} for maps, and returns isMismatch so
     * one call both reports and gates the hook.
     */
    private boolean mismatch(String check, String tableName, Object found, boolean isMismatch) {
        if (isMismatch) {
            logger.log(Level.WARNING, "{0}{1} mismatch in tableName :: {2} :: {3}", new Object[]{" [DB_ANALYZER] ", check, tableName, found});
        }
        return isMismatch;
    }

    /**
     * Entries of cols whose sql finds a row: %1$s is the table, %2$s to %4$s the entry split at ':' and '.'.
     */
    private List<String> colsWithRows(Connection con, String tableName, List<String> cols, String sql) throws SQLException {
        List<String> found = new ArrayList<>();
        for (String col : cols) {
            // Prepending the table lets one split fill every placeholder:
            // interface:device_id:device.id becomes interface, device_id, device, id, while a
            // plain column gives just the two arguments the other formats use. One statement per
            // entry, a single row decides, and a failing query ends the remaining entries.
            try (Statement statement = con.createStatement();
                 ResultSet rs = statement.executeQuery(String.format(sql, (Object[]) (tableName + ":" + col).split("[:.]")))) {
                if (rs.next()) {
                    found.add(col);
                }
            }
        }
        return found;
    }

    private static List<String> list(Properties conf, String key) {
        // A missing or blank key gives an empty immutable list; otherwise commas with any
        // surrounding spaces split, so 'a , b' gives [a, b].
        String value = conf.getProperty(key, "").trim();
        return value.isEmpty() ? List.of() : Arrays.asList(value.split("\\s*,\\s*"));
    }

    private static Map<String, String> map(Properties conf, String key) {
        // LinkedHashMap keeps conf order and stays mutable, which the dataType removeIf relies on.
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : list(conf, key)) {
            // Splits at the first ':' only, so the value may itself contain colons; each entry
            // needs at least one ':' for colValue[1] to exist.
            String[] colValue = pair.split(":", 2);
            map.put(colValue[0], colValue[1]);
        }
        return map;
    }
}
