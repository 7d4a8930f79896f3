package kd.bos.orm;

/**
 * Stand-in for the host platform's database transactions: nested ones join the outermost, and a rollback
 * marks it, so that the store goes back when the outermost one ends.
 */
public final class DataStoreTx {

    private static int depth;
    private static Object[] outermost;
    private static boolean rolledBack;
    private static String reason;

    private DataStoreTx() {
    }

    public static synchronized void begin() {
        if (depth++ == 0) {
            outermost = DataStore.snapshot();
            rolledBack = false;
            reason = null;
        }
    }

    /** Marks the transaction as rolled back; the first reason given is kept. */
    public static synchronized void rollback(String why) {
        rolledBack = true;
        reason = reason == null ? why : reason;
    }

    /** Why the transaction was rolled back, or null while it was not. */
    public static synchronized String rollbackReason() {
        return rolledBack ? String.valueOf(reason) : null;
    }

    public static synchronized void end() {
        if (--depth == 0) {
            if (rolledBack) {
                DataStore.restore(outermost);
            }
            outermost = null;
        }
    }
}
