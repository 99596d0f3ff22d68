/*
 * Parses Content-Range values and checks three cases. A bytes range gives its first byte position.
 * A unit other than bytes fails at offset 0. A non-numeric last position fails at offset 8, the
 * index of x in "bytes 0-x/2".
 */
package com.xk72.charles.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

class ContentRangeTest {

	@Test
	void parsesByteRangeAndRejectsOtherUnitsAndBadFields() throws ParseException {
		assertEquals(500, ContentRange.parseContentRange("bytes 500-999/1234").getFirstBytePos());
		assertEquals(0, assertThrows(ParseException.class, () -> ContentRange.parseContentRange("items 0-1/2")).getErrorOffset());
		assertEquals(8, assertThrows(ParseException.class, () -> ContentRange.parseContentRange("bytes 0-x/2")).getErrorOffset());
	}
}
