/*
 * Exercises the 3DES helper in CardProcess and the SmartCard personalisation, public-key reads and
 * main flow against whatever card is in the first PC/SC reader; the tests that personalise the
 * card and then run main depend on the serial, modes, PIN and key written just before.
 */
package com.brivitra.tle.smartcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Runs against the stand-in card (stubs/start-card).
 */
public class SmartCardTest {

	/**
	 * 16 bytes as 32 hex digits, which threeDES extends to 24 bytes by appending its first 16 hex
	 * digits.
	 */
	private static final String KEY = "0123456789ABCDEFFEDCBA9876543210";

	@Test
	public void threeDESGivesThePublishedCheckValue() throws Exception {
		// With ECB and no padding, one 8-byte block of zeros gives exactly one 8-byte block, 16
		// hex digits.
		assertEquals("08D7B4FB629D0885", CardProcess.threeDES(KEY, "0000000000000000"));
	}

	@Test
	public void initializedCardPersonalisesOnlyGoodInput() throws Exception {
		assertTrue(SmartCard.initializedCard("0102030405", SmartCard.DES, SmartCard.OFFLINE, "123456", KEY));
		assertTrue(SmartCard.initializedCard("0102030405", SmartCard.DES, SmartCard.ONLINE, null, KEY));
		// Four serial bytes instead of five are expected to be refused, as is an OFFLINE mode
		// given no PIN on the next line.
		assertFalse(SmartCard.initializedCard("01020304", SmartCard.DES, SmartCard.ONLINE, null, KEY));
		assertFalse(SmartCard.initializedCard("0102030405", SmartCard.DES, SmartCard.OFFLINE, null, KEY));
	}

	@Test
	public void readsThePublicKey() throws Exception {
		assertEquals("010001", SmartCard.getPublicKeyeExponent());
		// The card is expected to be disconnected after the read, and javax.smartcardio throws
		// IllegalStateException on a disconnected Card.
		assertThrows(IllegalStateException.class, () -> CardProcess.sendCommand("0C08000000"));
		// 256 hex digits are 128 bytes, a 1024-bit modulus.
		assertEquals(256, SmartCard.getPublicKeyeModules().length());
		assertThrows(IllegalStateException.class, () -> CardProcess.sendCommand("0C07000000"));
	}

	@Test
	public void mainRunsEveryStepOnlyWithThePin() throws Exception {
		assertTrue(SmartCard.initializedCard("0102030405", SmartCard.DES, SmartCard.OFFLINE, "123456", KEY));
		String out = main(KEY, "123456");
		// The first line is expected to be the zero-block ciphertext under KEY three times over,
		// 48 hex digits.
		assertTrue(out, out.startsWith("08D7B4FB629D0885".repeat(3) + "\n"));
		assertTrue(out, out.endsWith("KEY\n48\n"));
		assertTrue(main(KEY, "654321").endsWith("VERIFICATION\n"));
	}

	private static String main(String... args) throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush sends each println into the buffer as main prints it.
		System.setOut(new PrintStream(out, true));
		try {
			SmartCard.main(args);
		} finally {
			// Restored in finally so that a throwing main does not leave later tests writing into
			// the buffer.
			System.setOut(stdout);
		}
		return out.toString();
	}

}
