package kd.bos.exception;

/** Stand-in for the host platform's business exception: unchecked, its message shown to the user. */
public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }
}
