/*
 * Table column that wraps each cell's text from ColExt in ANSI escapes for a foreground color and
 * optional bold. Both getContent overloads build the styling the same way and switch bold and
 * color off after the text, so the escapes do not spill into following output.
 */
package ru.alrevia.platform.base.support.karaf.shell;

import org.jline.utils.AttributedStringBuilder;

public class AnsiColumnExt extends ColExt {

    /**
     * Passed to AttributedStyle.foreground as a color index.
     */
    private int color;
    private boolean bold;

    public AnsiColumnExt(String header, int color, boolean bold) {
        super(header);
        this.color = color;
        this.bold = bold;
    }

    @Override
    public String getContent(ShellTableExt.CellData cellData) {
        String in = super.getContent(cellData);
        AttributedStringBuilder sb = new AttributedStringBuilder();
        sb.style(sb.style().foreground(color));
        if(bold) sb.style(sb.style().bold());
        sb.append(in);
        if(bold) sb.style(sb.style().boldOff());
        sb.style(sb.style().foregroundOff());
        return sb.toAnsi();
    }

    @Deprecated
    @Override
    public String getContent(String content) {
        String in = super.getContent(content);
        AttributedStringBuilder sb = new AttributedStringBuilder();
        sb.style(sb.style().foreground(color));
        if(bold) sb.style(sb.style().bold());
        sb.append(in);
        if(bold) sb.style(sb.style().boldOff());
        sb.style(sb.style().foregroundOff());
        return sb.toAnsi();
    }
}
