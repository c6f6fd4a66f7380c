/*
 * Pins what Encrypt's static helpers return for fixed inputs, so any change to an encoding shows
 * up here as a different string. Inputs of the wrong length give an empty string rather than an
 * exception.
 */
package com.tortador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The request encodings, with the values that Encrypt.test() prints. */
public class EncryptTest {
	@Test
	public void encodingsGiveTheProtocolsValues() {
		assertTrue(Encrypt.randomNumber().matches("\\d{16}"));
		// abc gives the standard MD5 test digest in lower-case hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Encrypt.MD5("abc"));
		assertEquals("bd2661a4a01b883db7432f7909e6d90d", Encrypt.encryptPassword("7pdm"));
		assertEquals("8c5c250c84ceb0dd769b467548c2226e", Encrypt.encryptPassword("rx2a"));
		assertEquals("", Encrypt.encryptPassword(""));
		// Sixteen digits give 36 characters: the first four digits unchanged, then 32 hex digits.
		assertEquals("300134674b8f6068465b94ac55b5f607c302", Encrypt.encryptSN("3001090720122506"));
		assertEquals("60025890f64f4c5de1adbb64488d08f38c59", Encrypt.encryptSN("6002358610006645"));
		assertEquals("", Encrypt.encryptSN("300"));
		// The asterisks are dropped; an input as short as 1234 gives an empty string.
		assertEquals("1234567890abcdef", Encrypt.decryptSN("1***23***45678****90abcd****ef**"));
		assertEquals("", Encrypt.decryptSN("1234"));
		assertEquals("0102678501355632", Encrypt.encrypt("1672705104448325"));
		assertEquals("", Encrypt.encrypt("123"));
		assertEquals("203.0.113.161", Encrypt.decryptIP("247168665110", "1672705104448325"));
		assertEquals("203.0.113.234", Encrypt.decryptIP("247168665183", "1672705104448325"));
		// Each result equals the byte XOR 0x5a (0x01 gives 0x5b, 0x02 gives 0x58). A zero key, or
		// one that is not hex, leaves the bytes as they are.
		assertArrayEquals(new byte[] { 0x5b, 0x58 }, Encrypt.decryptFileContent(new byte[] { 1, 2 }, "5a"));
		assertArrayEquals(new byte[] { 1, 2 }, Encrypt.decryptFileContent(new byte[] { 1, 2 }, "00"));
		assertArrayEquals(new byte[] { 1, 2 }, Encrypt.decryptFileContent(new byte[] { 1, 2 }, " "));
	}
}
