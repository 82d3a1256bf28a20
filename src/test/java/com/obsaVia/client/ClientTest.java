/*
 * Runs the client's main with standard output captured, and checks what it prints in test mode and
 * for a wrong argument count.
 */
package com.obsaVia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClientTest {

	private static List<String> run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush sends each println to the buffer at once; the finally restores the real stream
		// even if main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			Client.main(args);
		} finally {
			System.setOut(out);
		}
		return printed.toString().lines().toList();
	}

	@Test
	void testModePrintsTenAnswersOfTheTradingProgram() {
		// The test prices never move, so the stand-in holds on every line.
		List<String> answers = run("stubs/trade", "-test").stream().filter(l -> l.startsWith("<<< ")).toList();
		assertEquals(Collections.nCopies(10, "<<< 0;0;0"), answers);
	}

	@Test
	void wrongArgumentsPrintTheUsage() {
		// A single argument fits neither accepted form, so only the usage line is printed.
		assertEquals(List.of("usage : ./client.jar (trade_path name ip port) | -test"), run("stubs/trade"));
	}
}
