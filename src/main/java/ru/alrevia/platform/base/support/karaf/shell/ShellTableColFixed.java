/*
 * Karaf table column that cuts multi-line content line by line and sizes itself by the longest
 * line, not the total string length. maxSizeLocal mirrors the limit given to maxSize, with -1
 * meaning no limit, so format can clip before cutting.
 */
package ru.alrevia.platform.base.support.karaf.shell;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.karaf.shell.support.table.Col;

public class ShellTableColFixed extends Col {

    protected int maxSizeLocal = -1;

    public ShellTableColFixed(String header) {
        super(header);
    }

    @Override
    protected String cut(String content, int size) {
        // Compares the whole string's length, newlines included, so multi-line text whose total
        // length fits is returned without splitting.
        if (content.length() <= size) {
            return content;
        }
        String[] contentSplitted = content.split("\n");
        for (int i = 0; i < contentSplitted.length; i++) {
            // Each line goes through the inherited cut on its own, so one long line does not
            // affect the others.
            contentSplitted[i] = super.cut(contentSplitted[i], size);
        }
        if (contentSplitted.length == 1) {
            return contentSplitted[0];
        }
        return Arrays.asList(contentSplitted).stream().collect(Collectors.joining("\n"));
    }

    @Override
    public ShellTableColFixed maxSize(int maxSize) {
        this.maxSizeLocal = maxSize;
        return (ShellTableColFixed) super.maxSize(maxSize);
    }

    private int getClippedSize(int cellSize) {
        return maxSizeLocal == -1 ? cellSize : Math.min(cellSize, maxSizeLocal);
    }


    public String format(Object cellData) {
        if (cellData == null) {
            cellData = "";
        }
        String fullContent = String.format("%s", cellData);
        if (fullContent.length() == 0) {
            return "";
        }
        // Uses the content's own length when no limit is set, otherwise the smaller of that and
        // the limit.
        String finalContent = cut(fullContent, getClippedSize(fullContent.length()));
        int finalContentWidth = 0;
        // E.g. "ab\ncdef" reports width 4 rather than 7.
        for (String s: Arrays.asList(finalContent.split("\n"))) {
            finalContentWidth = Math.max(finalContentWidth, s.length());
        }
        updateSize(finalContentWidth);
        return finalContent;
    }
}
