package ru.alrevia.platform.manager.shell;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.karaf.shell.support.table.Col;

/**
 * Column that cuts each line of a multi-line cell on its own instead of cutting the cell as a
 * whole.
 */
public class ShellTableColFixed extends Col {

    /**
     * Set by maxSize(); -1 means no limit.
     */
    protected int maxSizeLocal = -1;

    public ShellTableColFixed(String header) {
        super(header);
    }

    @Override
    protected String cut(String content, int size) {
        // Content no longer than size is returned unchanged, newlines included.
        if (content.length() <= size) {
            return content;
        }

        String contentSplitted[] = content.split("\n");
        for (int i=0; i<contentSplitted.length; i++) {
            contentSplitted[i] = super.cut(contentSplitted[i], size);
        }
        if (contentSplitted.length==1) {    // well, only one line left -> just use it as it is
            return contentSplitted[0];
        } else {
            // Example: "abcdef\nxy" with size 4 cuts "abcdef" and "xy" separately and rejoins them
            // with "\n".
            return  Arrays.asList(contentSplitted).stream().collect(Collectors.joining("\n"));
        }
    }

    @Override
    public ShellTableColFixed maxSize(int maxSize) {
        this.maxSizeLocal = maxSize;
        return (ShellTableColFixed) super.maxSize(maxSize);
    }

    /**
     * Example: a 250-character cell with maxSize 100 is cut to 100; with no limit its own length
     * is used, so cut() leaves it unchanged.
     */
    private int getClippedSize(int cellSize) {
        return maxSizeLocal == -1 ? cellSize: Math.min(cellSize, maxSizeLocal);
    }

    /*
    *   Formats the cell content line by line, cutting each line with cut() of this class,
    *   and updates the column size to the longest resulting line.
    * */
    public String format(Object cellData) {
        if (cellData == null) {
            cellData = "";
        }

        String fullContent = String.format("%s", cellData);

        if (fullContent.length() == 0) {    // empty content leaves the column size unchanged
            return "";
        }

        String finalContent = cut(fullContent, getClippedSize(fullContent.length()));
        // Get longest line
        int finalContentWidth = 0;
        // The column width follows the longest line, not the whole string. Example: "ab\ncdef"
        // gives width 4.
        for (String s:  Arrays.asList(finalContent.split("\n"))) {
            finalContentWidth = Math.max(finalContentWidth, s.length());
        }
        updateSize(finalContentWidth);

        return finalContent;
    }
}
