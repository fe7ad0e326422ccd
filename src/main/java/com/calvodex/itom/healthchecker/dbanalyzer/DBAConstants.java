/*
 * Shared conf file path, relative to the working directory, and the analyzer run types.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

public class DBAConstants {

    public static final String DBA_CONF_FILE = "conf/dbanalyzer.properties";

    public enum DBAType { PPM, STANDALONE, SCHEDULER }
}
