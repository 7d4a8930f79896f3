package kd.bos.dataentity.resource;

/** Stand-in for the host platform's resource manager: one language, the given text. */
public class ResManager {

    /** The text, formatted with String.format only when arguments are given. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
