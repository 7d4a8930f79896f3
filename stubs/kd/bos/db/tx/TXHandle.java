package kd.bos.db.tx;

import kd.bos.orm.DataStoreTx;

/** Stand-in for the host platform's transaction handle: a rollback puts the store back as the outermost transaction found it. */
public class TXHandle implements AutoCloseable {

    static TXHandle begin() {
        DataStoreTx.begin();
        return new TXHandle();
    }

    public void markRollback() {
        DataStoreTx.rollback();
    }

    @Override
    public void close() {
        DataStoreTx.end();
    }
}
