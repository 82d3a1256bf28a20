/*
 * Holds one player's portfolio on the server: remaining capital, shares held per company and, for
 * each day, the share counts actually traded. Each call to addTransaction applies one day's orders
 * and advances round, so it may run at most days times, with order arrays no longer than
 * nbCompanies.
 */
package com.obsaVia.server;

import java.util.Arrays;

public class Client {

	private boolean answerOK = false;
	private int capital;
	private int[] actions;
	private int[][] transactions;
	private int round = 0;
	private String name = null;

	public Client(int capital, int days, int nbCompanies) {
		this.capital = capital;
		this.actions = new int[nbCompanies];
		this.transactions = new int[days][nbCompanies];
	}

	public boolean isAnswerOK() {
		return answerOK;
	}

	public void setAnswerOK(boolean answerOK) {
		this.answerOK = answerOK;
	}

	public int getCapital() {
		return capital;
	}

	public void setCapital(Integer capital) {
		this.capital = capital;
	}

	public int[] getActions() {
		return actions;
	}

	public int[][] getTransactions() {
		return transactions;
	}

	/**
	 * A buy costs shares times price times 1.15, rounded, and only goes ahead if capital covers
	 * it: 2 shares at 10.0 cost about 23.0, plus 0.5, which truncates to 23. A sell needs enough
	 * shares held and yields shares times price times 0.85 minus 0.5, truncated, so the same 2
	 * shares return 16. A sell also makes the caller's array entry positive. A refused order or a
	 * 0 leaves that day's cell at 0.
	 */
	public void addTransaction(Double[] currentValues, Integer[] transaction) {
		for (int i = 0; i < transaction.length; i++) {
			this.transactions[this.round][i] = 0;
			if (transaction[i] > 0.0) {
				int amount = (int) (transaction[i] * currentValues[i]
						* 1.15 + 0.5);
				if (amount <= this.capital) {
					transactions[this.round][i] = transaction[i];
					this.capital -= amount;
					this.actions[i] += transaction[i];
				} else {
					System.out.println("impossible d'acheter " + transaction[i]
							+ " de l'action numéro " + i);
				}
			} else if (transaction[i] < 0.0) {
				if (this.actions[i] >= -transaction[i]) {
					transactions[this.round][i] = transaction[i];
					transaction[i] = -transaction[i];
					int amount = (int) (transaction[i] * currentValues[i]
							* 0.85 - 0.5);
					this.capital += amount;
					this.actions[i] -= transaction[i];
				} else {
					System.out.println("impossible de vendre "
							+ transaction[i] + " de l'action numéro " + i);
				}
			}
		}
		this.round++;

        System.out.println(this);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The compound += truncates to int after each company: prices 1.5 and 2.5 with one share each
	 * give 1, then 3, rather than 4.
	 */
	public int getActionsValue(Double[] currentValues) {
		int value = 0;
		for (int i = 0; i < currentValues.length; i++) {
			value  += currentValues[i] * this.actions[i];
		}
		return value;
	}
	
	@Override
	public String toString() {
		return "Client [capital=" + capital + ", actions="
				+ Arrays.toString(actions) + "]";
	}

	
}
