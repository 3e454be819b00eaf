/*
 * ShellTable variant whose column(String) creates a ShellTableColFixed, registers it and returns
 * it.
 */
package ru.alrevia.platform.base.support.karaf.shell;

import org.apache.karaf.shell.support.table.ShellTable;

@Deprecated
public class ShellTableFixed extends ShellTable {

    @Override
    public ShellTableColFixed column(String header) {
        ShellTableColFixed col = new ShellTableColFixed(header);
        column(col);
        return col;
    }

    /**
     * Returns the table for chaining, unlike column(String), which returns the new column.
     */
    public ShellTableFixed column(ShellTableColFixed column) {
        super.column(column);
        return this;
    }

}
