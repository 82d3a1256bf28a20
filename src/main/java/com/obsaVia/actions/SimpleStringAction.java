/*
 * Wraps one string under the SIMPLE_STRING type so it can travel as an action.
 */
package com.obsaVia.actions;

public class SimpleStringAction extends AAction {

	private static final long serialVersionUID = 5260826414183373141L;

	private String data;

	public SimpleStringAction(String data) {
		super(e_type.SIMPLE_STRING);
		this.data = data;
	}

	public String getData() {
		return data;
	}

}
