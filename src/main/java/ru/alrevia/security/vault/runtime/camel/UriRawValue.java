/*
 * Wraps a value in Camel's RAW(...) or RAW{...} URI syntax. Braces are chosen when a parenthesis
 * followed by '&' would end the parenthesized form early.
 */
package ru.alrevia.security.vault.runtime.camel;

public final class UriRawValue {
	private UriRawValue() {
	}

	public static String wrap(String value) {
		if (value == null) {
			return null;
		}
		char open = '(';
		char close = ')';
		if (value.contains(")&") && !value.contains("}&") && !value.startsWith("{") && !value.endsWith("}")) {
			open = '{';
			close = '}';
		}
		String prepared = value;
		int closeIndex = value.indexOf(close);
		if (closeIndex > -1) {
			// From the first closing character onward, each % followed by two hex digits becomes
			// %25. For example, "a)b%41" with parentheses gives RAW(a)b%2541).
			prepared = value.substring(0, closeIndex) + value.substring(closeIndex).replaceAll("%(?=[0-9a-fA-F]{2})", "%25");
		}
		return "RAW" + open + prepared + close;
	}
}
