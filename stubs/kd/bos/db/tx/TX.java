package kd.bos.db.tx;

/** Stand-in for the host platform's transactions over the in-memory store. */
public class TX {

    public static TXHandle required(String key) {
        return TXHandle.begin();
    }
}
