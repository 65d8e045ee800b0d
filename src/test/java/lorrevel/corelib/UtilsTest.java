/*
 * Checks Utils' lenient parsing, which returns a number, 0 or the given default instead of
 * throwing, and checks KeyValue equality, which compares keys and ignores values.
 */
package lorrevel.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import lorrevel.corelib.content.KeyValue;

/** Server values that are empty or carry text after the number must not break a list or a sort. */
public class UtilsTest {
	@Test
	public void numbersFromBadInput() {
		// Text after the number is dropped, surrounding spaces are trimmed, and null or empty
		// input gives 0.
		assertEquals(2021, Utils.parseInt("2021-05-12"));
		assertEquals(0, Utils.parseInt(""));
		assertEquals(0, Utils.parseInt(null));
		assertEquals(-3, Utils.parseInt(" -3 "));
		assertEquals(0f, Utils.parseFloat("N/A"), 0f);
		assertEquals(7.5f, Utils.parseFloat("7.5"), 0f);
		assertEquals(42L, Utils.parseLong(null, 42L));
		assertEquals(42L, Utils.parseLong("none", 42L));
	}

	@Test
	public void optionsWithKeysOfOneHashStayApart() {
		// "Aa" and "BB" share a String hash code
		assertNotEquals(new KeyValue("Aa", "one"), new KeyValue("BB", "two"));
		assertEquals(new KeyValue("Aa", "one"), new KeyValue("Aa", "two"));
	}
}
