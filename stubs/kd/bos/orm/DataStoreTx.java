package kd.bos.orm;

/** Stand-in for the host platform's database transactions: nested ones join the outermost. */
public final class DataStoreTx {

    private static int depth;
    private static Object[] outermost;

    private DataStoreTx() {
    }

    public static synchronized void begin() {
        if (depth++ == 0) {
            outermost = DataStore.snapshot();
        }
    }

    public static synchronized void rollback() {
        if (outermost != null) {
            DataStore.restore(outermost);
        }
    }

    public static synchronized void end() {
        if (--depth == 0) {
            outermost = null;
        }
    }
}
