/*
 * Checks that each action comes back from a serialize-then-unserialize round trip with its type
 * and fields intact, and that unserializing a class outside the allow list fails with
 * InvalidClassException.
 */
package com.obsaVia.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.junit.jupiter.api.Test;

class AActionTest {

	/**
	 * Goes through both static helpers, so each check covers the byte form and not only the
	 * object.
	 */
	private static AAction roundTrip(AAction action) throws Exception {
		return AAction.unserializeAction(AAction.serializeAction(action));
	}

	@Test
	void eachActionComesBackWithItsData() throws Exception {
		HandCheckAction hand = (HandCheckAction) roundTrip(new HandCheckAction(4343));
		assertEquals(AAction.e_type.HAND_CHECK, hand.getType());
		assertEquals(4343, hand.getMagickNumber());

		SimpleStringAction line = (SimpleStringAction) roundTrip(new SimpleStringAction("10;8,5"));
		assertEquals(AAction.e_type.SIMPLE_STRING, line.getType());
		assertEquals("10;8,5", line.getData());

		LaunchTradeAction launch = (LaunchTradeAction) roundTrip(new LaunchTradeAction(10000, 7));
		assertEquals(AAction.e_type.LAUNCH_TRADE, launch.getType());
		assertEquals(10000, launch.getCapital());
		assertEquals(7, launch.getDays());
	}

	@Test
	void aClassOutsideTheAllowListIsRefused() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// A Date is serializable but is no action, so the stream is well formed and only the
			// class check can reject it.
			out.writeObject(new Date());
		}
		assertThrows(InvalidClassException.class, () -> AAction.unserializeAction(bytes.toByteArray()));
	}
}
