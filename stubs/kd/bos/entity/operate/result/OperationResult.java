package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the host platform's operation result: the bills that passed, and the messages by bill. */
public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, List<String>> errors = new LinkedHashMap<>();
    private final Map<Object, List<String>> warnings = new LinkedHashMap<>();
    private String message;

    public boolean isSuccess() {
        return errors.isEmpty() && message == null;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public Map<Object, List<String>> getErrorMessages() {
        return errors;
    }

    public Map<Object, List<String>> getWarningMessages() {
        return warnings;
    }

    /** The message of the exception that failed the operation, or null. */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void addMessage(Object billPkId, String text, boolean isError) {
        (isError ? errors : warnings).computeIfAbsent(billPkId, k -> new ArrayList<>()).add(text);
    }

    @Override
    public String toString() {
        return "success=" + isSuccess() + "\nsuccessPkIds=" + successPkIds + "\nerrors=" + errors
                + "\nwarnings=" + warnings + (message == null ? "" : "\nmessage=" + message);
    }
}
