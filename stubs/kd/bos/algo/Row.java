package kd.bos.algo;

/** Stand-in for the host platform's data set row. */
public interface Row {

    Long getLong(String field);
}
