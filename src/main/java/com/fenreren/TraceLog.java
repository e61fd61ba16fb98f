package com.fenreren;

/**
 * Trace of the helper service's first steps: level counts the steps, log names them in order.
 */
class TraceLog {
    /**
     * Static, so shared by every service instance in the process.
     */
    static int level = 0;
    static String log = "";
}
