package ru.alrevia.platform.base.support.karaf.shell;

/**
 * String helpers for the table classes of this package (Karaf's own StringUtil is not public).
 */
public class StringUtil {

    /**
     * Length of the string; null counts as 0.
     */
    public static int length(String string) {
        return string == null ? 0 : string.length();
    }

    /**
     * Repeats the string; zero or negative counts give "".
     */
    public static String repeat(String string, int times) {
        if (times <= 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times; i++) {
            sb.append(string);
        }
        return sb.toString();
    }
}
