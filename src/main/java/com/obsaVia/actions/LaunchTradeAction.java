/*
 * Carries a starting capital and a number of days under the LAUNCH_TRADE type, as an action that
 * AAction can serialize and restore.
 */
package com.obsaVia.actions;

public class LaunchTradeAction extends AAction {

	private static final long serialVersionUID = -6470143258812960917L;

	private Integer capital;
	private Integer days;

	public LaunchTradeAction(Integer capital, Integer days) {
		super(e_type.LAUNCH_TRADE);
		this.capital = capital;
		this.days = days;
	}

	public Integer getCapital() {
		return capital;
	}

	public Integer getDays() {
		return days;
	}

}
