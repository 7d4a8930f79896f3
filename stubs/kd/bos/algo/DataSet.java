package kd.bos.algo;

/** Stand-in for the host platform's data set: query rows in memory. */
public interface DataSet extends Iterable<Row> {

    boolean isEmpty();

    DataSet copy();

    /** Keeps the rows passing "field op literal", e.g. "credittype!=0". */
    DataSet filter(String expression);

    /** Distinct groups of the given fields, once finished. */
    GroupbyDataSet groupBy(String[] fields);

    /** Releases the rows. */
    void close();
}
