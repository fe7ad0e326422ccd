/*
 * Stand-in for the host product, which calls the restart action when it restarts.
 */
import com.calvodex.itom.healthchecker.dbanalyzer.DBARestartExecutor;

public class RestartHost {

    public static void main(String[] args) {
        DBARestartExecutor.getInstance().checkAndPerformRestartAction();
    }
}
