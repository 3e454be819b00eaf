/*
 * Runs stylesheets through MainMBeanImpl.xslt, whose third argument is the stylesheet's location
 * URI. It checks that an include is resolved relative to that location, and that an unclosed
 * stylesheet or a missing include makes the call throw TransformerException.
 */
package ru.alrevia.platform.modules.xslt.editor.management.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.transform.TransformerException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainMBeanImplTest {

	/**
	 * Shared opening tag for every test stylesheet: XSLT 2.0 with the standard XSL namespace.
	 */
	static final String XSL = "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">";

	@Test
	void xsltResolvesIncludeRelativeToLocation(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("lib"));
		Files.writeString(dir.resolve("lib/greet.xsl"), XSL
				+ "<xsl:template match=\"name\">Hello, <xsl:value-of select=\".\"/>!</xsl:template></xsl:stylesheet>");
		String main = XSL + "<xsl:output method=\"text\"/><xsl:include href=\"lib/greet.xsl\"/>"
				+ "<xsl:template match=\"/\"><xsl:apply-templates select=\"//name\"/></xsl:template></xsl:stylesheet>";

		// main.xsl is never written; its URI only serves as the base, so "lib/greet.xsl" resolves
		// to the file created above.
		String result = new MainMBeanImpl().xslt(main, "<p><name>World</name></p>", dir.resolve("main.xsl").toUri().toString());

		assertEquals("Hello, World!", result);
	}

	@Test
	void brokenStylesheetOrMissingIncludeFails(@TempDir Path dir) throws Exception {
		MainMBeanImpl bean = new MainMBeanImpl();
		String location = dir.resolve("main.xsl").toUri().toString();
		// The first stylesheet is left unclosed; the second includes a file that does not exist
		// next to the location.
		assertThrows(TransformerException.class, () -> bean.xslt(XSL + "<xsl:template match=\"/\">", "<a/>", location));
		assertThrows(TransformerException.class, () -> bean.xslt(XSL + "<xsl:include href=\"none.xsl\"/></xsl:stylesheet>", "<a/>", location));
	}

}
