/*
 * Pads text with spaces to a column width, measuring it with StringUtil.length, for left, right or
 * centered alignment.
 */
package ru.alrevia.platform.base.support.karaf.shell;

public enum  HAlignExt {

				center {
					@Override
					public String position(String text, int colWidth) {
						// E.g. width 10 and text length 5: shortfall 5, two spaces on each side
						// give 9, then one more on the right reaches 10.
						int width = colWidth - StringUtil.length(text);
						text = StringUtil.repeat(" ", width/2) + text + StringUtil.repeat(" ", width/2);
						if (StringUtil.length(text) < colWidth) text += " ";
						return text;
					}
					   },
				left {
					@Override
					public String position(String text, int colWidth) {
						return text + StringUtil.repeat(" ", colWidth  - StringUtil.length(text));
					}
					},
				right {
					@Override
					public String position(String text, int colWidth) {
						return StringUtil.repeat(" ", colWidth  - StringUtil.length(text)) + text;
					}
					  }
					  ;

					  public abstract String position(String text, int colWidth);
					}
