/*
 * Checks how Client applies a round of orders to its capital and share counts: a buy costs the
 * price plus 15 percent, a sell brings 15 percent less, and an order the capital or holdings can't
 * cover is left undone.
 */
package com.obsaVia.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ClientTest {

	@Test
	void aBuyCostsThePricePlusFifteenPercentWithinTheCapital() {
		Client client = new Client(200, 1, 2);
		// 100 * 1.15 = 115 is paid; 80 * 1.15 = 92 is more than the 85 left.
		client.addTransaction(new Double[] { 100.0, 80.0 }, new Integer[] { 1, 1 });
		assertEquals(85, client.getCapital());
		assertArrayEquals(new int[] { 1, 0 }, client.getActions());
	}

	@Test
	void aSellBringsThePriceLessFifteenPercentWithinTheSharesHeld() {
		Client client = new Client(300, 2, 2);
		client.addTransaction(new Double[] { 100.0, 10.0 }, new Integer[] { 2, 0 });
		// One share of the first company brings 120 * 0.85 - 0.5 = 101; none of the second is held.
		client.addTransaction(new Double[] { 120.0, 10.0 }, new Integer[] { -1, -1 });
		// 70 is what remains of 300 after buying two shares at 100 * 1.15 = 115 each.
		assertEquals(70 + 101, client.getCapital());
		assertArrayEquals(new int[] { 1, 0 }, client.getActions());
		// The one share still held is valued at the new price, 130, with no 15 percent taken.
		assertEquals(130, client.getActionsValue(new Double[] { 130.0, 10.0 }));
	}
}
