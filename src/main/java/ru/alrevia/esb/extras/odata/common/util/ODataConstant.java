/*
 * Holds shared header and property keys plus a day-month-year date format. Fields of an interface
 * are implicitly public, static and final, so every caller and implementer sees the same
 * instances.
 */
package ru.alrevia.esb.extras.odata.common.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public interface ODataConstant {

	public static final String HEADER_TEST_SET          = "ALREVIA_TestSet";
	public static final DateFormat INTERNAL_DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");
	
	/**
	 * Keys with the NTX_ prefix are kept apart from the ALREVIA_ header name above.
	 */
	public static final String NTX_ENTITY_NAME          = "NTX_entityName";
	public static final String NTX_QUERY                = "NTX_query";
	public static final String NTX_SELECT               = "NTX_select";
	public static final String NTX_FIRST               	= "NTX_first";
	public static final String NTX_MAX               	= "NTX_max";

	public static final String NTX_COUNT                = "NTX_count";

	public static final String NTX_VIEW                 = "NTX_view";

}
