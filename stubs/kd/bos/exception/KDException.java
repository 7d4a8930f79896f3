package kd.bos.exception;

/** Stand-in for the host platform's exception: unchecked. */
public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }
}
