package kd.bos.algo;

/** Stand-in for the host platform's grouping step of a data set. */
public interface GroupbyDataSet {

    DataSet finish();
}
