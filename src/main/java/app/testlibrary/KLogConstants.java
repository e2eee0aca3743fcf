/*
 * Mutable global limits that KLog reads: the session limit (5 by default) in init and the table
 * limit (20 by default) before each insert.
 */
package app.testlibrary;

public class KLogConstants {
    public static int sessionLimits=5;
    public static int tableLimits=20;

    public static int getSessionLimit() {
        return sessionLimits;
    }

    public static int getTableLimit() {
        return tableLimits;
    }

    public static void setSessionLimit(int sessionLimits) {
        KLogConstants.sessionLimits = sessionLimits;
    }

    public static void setTableLimit(int tableLimits) {
        KLogConstants.tableLimits = tableLimits;
    }
}
