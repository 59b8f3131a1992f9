package jes.ioc.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** check digits worked out by hand: from the right, odd places doubled and their digits added, letters count A=1 .. Z=26 */
public class LuhnModUtilTest {

	@Test
	public void mainPrintsTheCheckDigitOfItsCode() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes everything printed reach the buffer before it is read.
		System.setOut(new PrintStream(printed, true));
		try {
			// With no arguments main must print the check digit alone; trim drops the line break.
			LuhnModUtil.main(new String[0]);
		} finally {
			// Restores System.out even when main throws, so later tests still print.
			System.setOut(out);
		}
		// odd places 5 5 5 1 1 0 1 -> 1+1+1+2+2+0+2 = 9, even places 5 5 9 2 0 0 C=3 -> 24, 33 -> 7
		assertEquals("7", printed.toString().trim());
	}

	@Test
	public void lettersCountByPlace() {
		// odd places 1 0 0 2 1 0 0 -> 2+0+0+4+2+0+0 = 8, even places 0 0 6 Z=26 (2+6) 0 0 B=2 -> 16, 24 -> 6
		assertEquals(6, LuhnModUtil.getVerifyCodeZcd("B00001Z2600001"));
		// odd places 1 0 0 2 1 0 0 K=11 (22 -> 2+2) -> 12, even places 0 0 6 2 0 0 1 -> 9, 21 -> 9
		assertEquals(9, LuhnModUtil.getVerifyCodeZcd("K10000122600001"));
	}
}
