/*
 * Lays out a text table whose columns set their own widths. print first formats the header and
 * every row through the columns; formatting widens a column to its longest line, so all widths are
 * final before any line is written. Each row is then rendered line by line, cell lines positioned
 * to the column width, with shorter cells padded with blanks and trailing spaces trimmed. An
 * underline built from the same widths sits between the header and the rows.
 */
package ru.alrevia.platform.base.support.karaf.shell;

import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shell table in the layout of Karaf's ShellTable, built from {@link ColExt} columns, whose
 * content methods see each cell as {@link CellData}.
 */
public class ShellTableExt {

    private static final char SEP_HORIZONTAL = '─';
    private static final char SEP_VERTICAL = '│';
    private static final char SEP_CROSS = '┼';

    private static final char SEP_HORIZONTAL_ASCII = '-';
    private static final char SEP_VERTICAL_ASCII = '|';
    private static final char SEP_CROSS_ASCII = '+';

    /**
     * One cell: the data given to {@link Row#addContent(Object...)} and its formatted text.
     */
    public static class CellData {
        protected Object data;
        protected String content;

        public CellData(Object data) {
            this.data = data;
        }

        public Object getData() {
            return data;
        }

        public String getContent() {
            return content;
        }
    }

    /**
     * Cells beyond the number of columns are ignored by formatting and rendering.
     */
    public class Row {
        protected List<CellData> cells = new ArrayList<>();

        public Row addContent(Object... cellDataAr) {
            for (Object data : cellDataAr) {
                cells.add(new CellData(data));
            }
            return this;
        }

        /**
         * Must run for every row before any row is rendered, since it sets the widths and the text
         * that getContent reads.
         */
        void formatContent() {
            for (int c = 0; c < cols.size(); c++) {
                CellData cell = cells.get(c);
                cell.content = cols.get(c).format(cell.data);
            }
        }

        String getContent(String separator) {
            List<String[]> contents = new ArrayList<>();
            int lines = 0;
            for (int col = 0; col < cols.size(); col++) {
                String[] cnt = cols.get(col).getContent(cells.get(col)).split("\n");
                // A row is as tall as its tallest cell.
                lines = Math.max(lines, cnt.length);
                contents.add(cnt);
            }
            StringBuilder st = new StringBuilder();
            for (int line = 0; line < lines; line++) {
                if (line > 0) {
                    st.append("\n");
                }
                StringBuilder st2 = new StringBuilder();
                for (int col = 0; col < cols.size(); col++) {
                    String[] strings = contents.get(col);
                    if (col > 0) {
                        st2.append(separator);
                    }
                    if (line < strings.length) {
                        st2.append(strings[line]);
                    } else {
                        // A cell with fewer lines than the row gets blanks the width of its
                        // column, so later columns stay aligned.
                        st2.append(StringUtil.repeat(" ", cols.get(col).getSize()));
                    }
                }
                // Trailing blanks are cut from each line, so a short last column leaves no padding
                // at the line end.
                while (st2.length() > 0 && st2.charAt(st2.length() - 1) == ' ') {
                    st2.setLength(st2.length() - 1);
                }
                st.append(st2);
            }
            return st.toString();
        }
    }

    protected List<ColExt> cols = new ArrayList<>();
    protected List<Row> rows = new ArrayList<>();

    public ColExt column(String header) {
        ColExt col = new ColExt(header);
        cols.add(col);
        return col;
    }

    public ShellTableExt column(ColExt column) {
        cols.add(column);
        return this;
    }

    public Row addRow() {
        Row row = new Row();
        rows.add(row);
        return row;
    }

    /**
     * Prints the header, its underline and the rows; box-drawing separators are used when the
     * default charset can encode them, ASCII ones otherwise.
     */
    public void print(PrintStream out) {
        // Box-drawing characters are used only when the default charset can encode all three.
        boolean unicode = Charset.defaultCharset().newEncoder().canEncode("" + SEP_HORIZONTAL + SEP_VERTICAL + SEP_CROSS);
        String separator = " " + (unicode ? SEP_VERTICAL : SEP_VERTICAL_ASCII) + " ";

        Row headerRow = new Row();
        for (ColExt col : cols) {
            headerRow.addContent(col.getHeader());
        }
        headerRow.formatContent();
        for (Row row : rows) {
            row.formatContent();
        }

        out.println(headerRow.getContent(separator));
        StringBuilder underline = new StringBuilder();
        for (int i = 0; i < cols.size(); i++) {
            // Each column after the first is 3 marks wider so it also spans the " │ " separator
            // before it, with the cross at index 1 under the bar. With widths 4 and 6 the result
            // is "────" + "─┼───────", which puts the cross at index 5, where the header line has
            // its bar.
            char[] marks = new char[cols.get(i).getSize() + (i == 0 ? 0 : 3)];
            Arrays.fill(marks, unicode ? SEP_HORIZONTAL : SEP_HORIZONTAL_ASCII);
            if (i > 0) {
                marks[1] = unicode ? SEP_CROSS : SEP_CROSS_ASCII;
            }
            underline.append(marks);
        }
        out.println(underline);

        for (Row row : rows) {
            out.println(row.getContent(separator));
        }
    }
}
