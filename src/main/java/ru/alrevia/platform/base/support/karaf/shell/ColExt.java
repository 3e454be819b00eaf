package ru.alrevia.platform.base.support.karaf.shell;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Column of a {@link ShellTableExt}. Unlike Karaf's Col, the content methods can be overridden,
 * and they receive the whole cell ({@link ShellTableExt.CellData}).
 */
public class ColExt {

    protected String header;

    /**
     * -1 means the column may grow without limit.
     */
    protected int maxSize = -1;

    protected int size = 0;

    protected HAlignExt align = HAlignExt.left;

    public ColExt(String header) {
        this.header = header;
    }

    public ColExt maxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    String getHeader() {
        return header;
    }

    public int getSize() {
        return size;
    }

    protected void updateSize(int cellSize) {
        if (this.size <= cellSize) {
            this.size = getClippedSize(cellSize);
        }
    }

    private int getClippedSize(int cellSize) {
        return this.maxSize == -1 ? cellSize : Math.min(cellSize, this.maxSize);
    }

    /**
     * Turns the cell data into text, widens the column to its longest line and cuts each line to
     * the maximum size.
     */
    protected String format(Object cellData) {
        if (cellData == null) {
            cellData = "";
        }
        String fullContent = String.format("%s", cellData);
        if (fullContent.length() == 0) {
            return "";
        }
        List<String> lines = Arrays.asList(fullContent.split("\n"));
        updateSize(lines.stream().mapToInt(String::length).max().getAsInt());
        return lines.stream().map(line -> cut(line, getClippedSize(line.length()))).collect(Collectors.joining("\n"));
    }

    /**
     * Formatted cell content, each line aligned to the column size.
     */
    public String getContent(ShellTableExt.CellData cellData) {
        return position(cellData.getContent());
    }

    @Deprecated
    public String getContent(String content) {
        return position(content);
    }

    private String position(String content) {
        StringBuilder sb = new StringBuilder();
        for (String line : content.split("\n")) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(this.align.position(cut(line, size), this.size));
        }
        return sb.toString();
    }

    protected String cut(String content, int size) {
        if (content.length() <= size) {
            return content;
        } else {
            return content.substring(0, Math.max(0, size - 1));
        }
    }
}
