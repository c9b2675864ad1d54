package logging;

import android.util.Log;

/**
 * Utility class for logging to the Android Log
 */
public class LogUtil {

    /** Logs debug statements to Android Log **/
    public static void logDebug(String logTag, String className, String methodName, String logMessage){
        // A null message is dropped rather than printed as "null", so the output is "Class.method"
        // alone; a non-null message is separated by one space.
        String message = logMessage != null? " " + logMessage : "";
        Log.d(logTag, className +"." + methodName + message);
    }

    /** Logs error statements to Android Log **/
    public static void logError(String logTag, String className, String methodName, String logMessage){
        String message = logMessage != null? " " + logMessage : "";
        Log.e(logTag, className +"." + methodName + message);
    }

}
