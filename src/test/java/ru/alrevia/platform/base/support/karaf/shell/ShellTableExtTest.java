package ru.alrevia.platform.base.support.karaf.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ShellTableExtTest {

    @Test
    void printsAlignedColumnsWithMultiLineAndCutCells() {
        ShellTableExt table = new ShellTableExt();
        table.column("Id");
        table.column("Value").maxSize(5);
        table.addRow().addContent("a", "one\ntwo");
        table.addRow().addContent("long-id", "abcdefgh");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        table.print(new PrintStream(out, true, StandardCharsets.UTF_8));
        String[] lines = out.toString(StandardCharsets.UTF_8).replace('│', '|').replace('─', '-').replace('┼', '+').split("\n");

        assertEquals("Id      | Value", lines[0]);
        assertEquals("--------+------", lines[1]);
        assertEquals("a       | one", lines[2]);
        assertEquals("        | two", lines[3]);
        assertEquals("long-id | abcd", lines[4]);
    }
}
