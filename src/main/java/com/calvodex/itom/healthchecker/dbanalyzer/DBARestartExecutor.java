/*
 * Runs one database health check in restart mode, with the analyzer type chosen from a restart
 * properties file that is deleted afterwards. checkAndPerformRestartAction reads IS_SHC_RESTART
 * and builds a DBAStarter plus a Properties holding "DBAType". It sets system property
 * isRestartAction to "true" only around doDBHealthCheck. getInstance lazily creates a shared
 * instance under the class lock, though the public constructor also allows direct creation.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBARestartExecutor {

    /**
     * The field is static but assigned in the constructor, so it stays null until an instance
     * exists, and each construction reassigns it.
     */
    private static Logger logger;
    private static DBARestartExecutor dbaRestartExecutorInstance = null;

    public DBARestartExecutor() {
        logger = Logger.getLogger("dbanalyzer");
    }

    public static synchronized DBARestartExecutor getInstance() {
        if (dbaRestartExecutorInstance == null) {
            dbaRestartExecutorInstance = new DBARestartExecutor();
        }
        return dbaRestartExecutorInstance;
    }

    public void checkAndPerformRestartAction() {
        Properties initializeProps = new Properties();

        DBAStarter starter;
        // When IS_SHC_RESTART is true, both the starter and DBAType are PPM. Otherwise the starter
        // is STANDALONE while the DBAType property is SCHEDULER.
        if(isSHCRestart()){
            starter = new DBAStarter(DBAConstants.DBAType.PPM);
            initializeProps.put("DBAType", DBAConstants.DBAType.PPM);
        } else{
            starter = new DBAStarter(DBAConstants.DBAType.STANDALONE);
            initializeProps.put("DBAType", DBAConstants.DBAType.SCHEDULER);
        }

        System.setProperty("isRestartAction", "true");

        logger.log(Level.CONFIG, "!!!!************** DBAnalyzer restart action invoked **************!!!!");
        starter.doDBHealthCheck(initializeProps);// calling the starter for restart Action
        // If doDBHealthCheck throws, this clear and the file deletion below are skipped.
        System.clearProperty("isRestartAction");
        logger.log(Level.CONFIG, "!!!!************** DBAnalyzer restart action ended **************!!!!");

        deleteRestartProps();
    }

    private boolean isSHCRestart() {
        Properties restartProp = new Properties();
        // A missing or unreadable file is logged and yields false, the standalone path. Only a
        // value equal to "true", ignoring case, yields true.
        try (FileReader fileReader = new FileReader(FileConstants.RESTART_DBAACTION_PROPS)) {
            restartProp.load(fileReader);
            return Boolean.parseBoolean(restartProp.getProperty("IS_SHC_RESTART", "false"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while parsing RESTART_DBAACTION_PROPS. ", e);
        }
        return false;
    }

    private void deleteRestartProps() {
        if (new File(FileConstants.RESTART_DBAACTION_PROPS).exists()) {
            if (new File(FileConstants.RESTART_DBAACTION_PROPS).delete()) {
                logger.log(Level.INFO, "RESTART_DBAACTION_PROPS deleted successfully.");
            } else {
                // The file is still removed later, because deleteOnExit deletes it when the JVM
                // shuts down normally.
                logger.log(Level.SEVERE, "RESTART_DBAACTION_PROPS was NOT deleted. Trying to delete on exit.");
                new File(FileConstants.RESTART_DBAACTION_PROPS).deleteOnExit();
            }
        }
    }

}
