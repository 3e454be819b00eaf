/*
 * A ShellTable whose column(String) creates ShellTableColFixed columns, so Utils.createTable gets
 * per-line cutting and a chainable maxSize.
 */
package ru.alrevia.platform.manager.shell;

import org.apache.karaf.shell.support.table.ShellTable;

public class ShellTableFixed extends ShellTable {

    @Override
    public ShellTableColFixed column(String header) {
        ShellTableColFixed col = new ShellTableColFixed(header);
        this.column(col);
        return col;
    }

    public ShellTableFixed column(ShellTableColFixed column) {
        super.column(column);
        return this;
    }

}
