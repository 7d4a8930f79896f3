package kd.bos.db.tx;

import kd.bos.orm.DataStoreTx;

/** Stand-in for the host platform's transaction handle: a rollback marks the transaction, and the store goes back when the outermost one ends. */
public class TXHandle implements AutoCloseable {

    static TXHandle begin() {
        DataStoreTx.begin();
        return new TXHandle();
    }

    public void markRollback() {
        DataStoreTx.rollback(null);
    }

    @Override
    public void close() {
        DataStoreTx.end();
    }
}
