/*
 * Supplies hook methods the analyzer can call before analysis and for each corrective action on a
 * table. Every action hook gets a connection, a table name, that action's column details and a
 * caller-owned StringBuilder for failure text. Each action hook switches on the table name, and
 * with no cases present, falls through to a warning log. No hook throws: any exception is appended
 * to the builder and logged at SEVERE, so callers see failures only through that builder. The
 * protected constructor limits creation to this package and subclasses.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBAExternalHooks {

	/**
	 * Uses the same "dbanalyzer" logger name as DBARestartExecutor, so both classes write to one
	 * logger.
	 */
	private static Logger logger = Logger.getLogger("dbanalyzer");

	protected DBAExternalHooks(){}

	/**
	 * Runs before analysis. The body only logs entry, and the try/catch keeps any exception from
	 * reaching the caller. It has no failure builder, so errors show only in the log.
	 */
	protected void preAnalyzerUtil(Connection con,
								   int baseBuildNumber,
								   boolean isPgSQLDB,
								   DBAConstants.DBAType dbaType){
        try {

            logger.log(Level.INFO, "Entered into preAnalyzerUtil");

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in preAnalyzerUtil ",e);
        }
    }

	/*
	 * Table-specific action hooks; no table has an external flow yet, so each one only logs a warning.
	 */
	protected void doNullColActionExternally(Connection con,
											 String tableName,
											 List<String> columnList,
											 StringBuilder actionFailureMessage) {
		try {
			// With no case labels, every non-null tableName passes straight to the warning. A null
			// tableName makes the String switch throw NullPointerException, which the catch
			// records like any other failure.
			switch (tableName) {

			}
			// {0} takes " [DB_ACTION] " and {1} the table, so table "T1" logs " [DB_ACTION]
			// NullColAction flow is not specified externally for tableName :: T1".
			logger.log(Level.WARNING, "{0}NullColAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
		} catch (Exception e) {
			// append(e) adds the exception's toString, its class name and message. Nothing here
			// clears the builder, so text from several hook calls accumulates in it.
			actionFailureMessage.append(e);
			logger.log(Level.SEVERE, "Exception occurred in doNullColActionExternally ",e);
		}
	}

	protected void doUniqueColActionExternally(Connection con,
											   String tableName,
											   List<String> columnList,
											   StringBuilder actionFailureMessage) {
		try {
			switch (tableName) {

			}
			logger.log(Level.WARNING, "{0}UniqueColAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
		} catch (Exception e) {
			actionFailureMessage.append(e);
			logger.log(Level.SEVERE, "Exception occurred in doUniqueColActionExternally ",e);
		}
	}

	/**
	 * columnMaxSizeMap pairs each column name with an Integer size limit. The map is passed
	 * through and not read here.
	 */
	protected void doSizeRedActionExternally(Connection con,
											 String tableName,
											 Map<String, Integer> columnMaxSizeMap,
											 StringBuilder actionFailureMessage) {
		try {
			switch (tableName) {

			}
			logger.log(Level.WARNING, "{0}SizeRedAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
		} catch (Exception e) {
			actionFailureMessage.append(e);
			logger.log(Level.SEVERE, "Exception occurred in doSizeRedActionExternally ",e);
		}
	}

	protected void doDataTypeCompActionExternally(Connection con,
												  String tableName,
												  Map<String, String> columnDataTypeMap,
												  StringBuilder actionFailureMessage) {
		try {
			switch (tableName) {

			}
			logger.log(Level.WARNING, "{0}DataTypeCompAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
		} catch (Exception e) {
			actionFailureMessage.append(e);
			logger.log(Level.SEVERE, "Exception occurred in doDataTypeCompActionExternally ",e);
		}
	}

	/**
	 * Unlike the other column hooks, this one also takes filterColList alongside the primary-key
	 * columns.
	 */
	protected void doPKConsModActionExternally(Connection con,
											   String tableName,
											   List<String> columnList,
											   List<String> filterColList,
											   StringBuilder actionFailureMessage) {
		try {
			switch (tableName) {

			}
			logger.log(Level.WARNING, "{0}PKConsModAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
		} catch (Exception e) {
			actionFailureMessage.append(e);
			logger.log(Level.SEVERE, "Exception occurred in doPKConsModActionExternally ",e);
		}
	}

	/**
	 * columnDetMap maps a key to a list of column names, so one call can carry several unique-key
	 * column groups.
	 */
	protected void doUKConsModActionExternally(Connection con,
											   String tableName,
											   Map<String, List<String>> columnDetMap,
											   StringBuilder actionFailureMessage) {
		try {
			switch (tableName) {

			}
			logger.log(Level.WARNING, "{0}UKConsModAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
		} catch (Exception e) {
			actionFailureMessage.append(e);
			logger.log(Level.SEVERE, "Exception occurred in doUKConsModActionExternally ",e);
		}
	}

	protected void doColumnNullRowsActionExternally(Connection con,
													String tableName,
													List<String> columnList,
													StringBuilder actionFailureMessage) {
		try {
			switch (tableName) {

			}
			logger.log(Level.WARNING, "{0}ColumnNullRowsAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
		} catch (Exception e) {
			actionFailureMessage.append(e);
			logger.log(Level.SEVERE, "Exception occurred in doColumnNullRowsActionExternally ",e);
		}
	}

	protected void doDuplicateRowsActionExternally(Connection con,
												   String tableName,
												   List<String> columnList,
												   StringBuilder actionFailureMessage) {
		try {
			switch (tableName) {

			}
			logger.log(Level.WARNING, "{0}DuplicateRowsAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
		} catch (Exception e) {
			actionFailureMessage.append(e);
			logger.log(Level.SEVERE, "Exception occurred in doDuplicateRowsActionExternally ",e);
		}
	}

	/**
	 * Only the table is passed, with no column details, since this action is keyed on the table
	 * alone.
	 */
	protected void doOrphanedRowsActionExternally(Connection con,
												  String tableName,
												  StringBuilder actionFailureMessage) {
		try {
			switch (tableName) {

			}
			logger.log(Level.WARNING, "{0}OrphanedRowsAction flow is not specified externally for tableName :: {1}", new Object[]{" [DB_ACTION] ", tableName});
		} catch (Exception e) {
			actionFailureMessage.append(e);
			logger.log(Level.SEVERE, "Exception occurred in doOrphanedRowsActionExternally ",e);
		}
	}

}
