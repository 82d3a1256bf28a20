/*
 * Carries the integer that each side sends in its handshake; the no-argument constructor leaves it
 * at 0.
 */
package com.obsaVia.actions;

public class HandCheckAction extends AAction {

	private static final long serialVersionUID = -1401896070724676547L;
	
	private int magickNumber;
	
	public HandCheckAction(int magickNumber) {
		super(e_type.HAND_CHECK);
		this.magickNumber = magickNumber;
	}
	
	public HandCheckAction() {
		super(e_type.HAND_CHECK);
	}
	
	public int getMagickNumber() {
		return magickNumber;
	}

}
