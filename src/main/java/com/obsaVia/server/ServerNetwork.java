/*
 * Runs the server side of a trading round game over a file whose first line lists companies
 * separated by ';' and whose other lines each hold one day's values. readFile() (via launch())
 * must run first, since the company count and the line queue come from it, and setGUIData() must
 * be called before any handshake, which writes to the label. Once the set number of clients has
 * shaken hands, start() sends each of them the capital, the day count and the company line, then
 * one day line per round. Each client first sends its name, then one answer per round; when all
 * have answered, chart points are posted to the JavaFX thread and the next line goes out. The
 * clients map, the line queue, currentValues and round are read both here and inside posted
 * runLater tasks.
 */
package com.obsaVia.server;

import com.obsaVia.actions.AAction;
import com.obsaVia.actions.HandCheckAction;
import com.obsaVia.actions.LaunchTradeAction;
import com.obsaVia.actions.SimpleStringAction;
import com.obsaVia.common.DEFINE;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;

public class ServerNetwork extends AServer {

	/* Basic network */
	private int nbClient;
	private Integer capital;
	private String file;
	private String companies;
	private int nbCompanies;
	private LinkedList<String> lines = new LinkedList<>();
	private Double[] currentValues;
	private HashMap<SocketChannel, Client> clients = new HashMap<>();

	/* GUI Data */
	private ArrayList<XYChart.Series<Integer, Integer>> seriesCapital;
	private ArrayList<XYChart.Series<Integer, Integer>> seriesAction;
	private LineChart<Integer, Integer> lc_actions;
	private Label l_info;
	private int round = 0;
	private int limitRound = -1;
	private boolean isRunning = false;

	// ----------------------------------------------Launch

	public ServerNetwork(int port, int nbClient, Integer capital, String file) {
		super(port);
		this.nbClient = nbClient;
		this.capital = capital;
		this.file = file;
	}

	// ----------------------------------------------Inits files

	public void launch() throws Exception {
		readFile();
	}

	private void readFile() throws Exception {
		BufferedReader br = new BufferedReader(new FileReader(file));
		String line;
		companies = br.readLine();
		if (companies == null) {
			br.close();
			throw new Exception("### Bad files ###");
		}
		while ((line = br.readLine()) != null)
			lines.add(line);
		br.close();
		// Counts the semicolons and adds one: "A;B;C" has length 5, and 3 once they are removed,
		// so 5 - 3 + 1 = 3 companies.
		nbCompanies = companies.length() - companies.replace(";", "").length() + 1;
		// One slot per company; setCurrentValues() overwrites it each round with the prices of the
		// line just sent.
		currentValues = new Double[nbCompanies];
	}

	// ----------------------------------------------Actualize graph data

	private void actualizeGUIData() {
		// sendNext() may change these before the posted update runs, so it takes them as they are now.
		final int round = this.round;
		final int remaining = lines.size();
		final Double[] currentValues = this.currentValues.clone();
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				l_info.setText("READY : " + remaining + " lignes restantes dans le fichier.");
				// round is 1 after the first answers, because sendNext() increments it after
				// sending the first line, so the series are named and added to the chart only
				// once.
				if (round == 1) { // Init chart
					int i = 0;
					// Series i belongs to the i-th client in the map's iteration order, which
					// stays the same in both loops as long as the map is not changed between them.
					for (Map.Entry<SocketChannel, Client> entry : clients.entrySet()) {
						seriesCapital.get(i).setName(entry.getValue().getName() + " - capital");
						seriesAction.get(i).setName(entry.getValue().getName() + " - valeur actions");
						lc_actions.getData().add(seriesCapital.get(i));
						lc_actions.getData().add(seriesAction.get(i));

						seriesCapital.get(i).nodeProperty().get().setStyle("-fx-stroke-width: 1px;");

						i++;
					}
				}
				// Actualize
				int i = 0;
				for (Map.Entry<SocketChannel, Client> entry : clients.entrySet()) {
					// x is the round; the capital series plots cash alone, and the second series
					// adds the holdings valued at the copied prices.
					seriesCapital.get(i).getData().add(new XYChart.Data(round, entry.getValue().getCapital()));
					seriesAction.get(i)
							.getData()
							.add(new XYChart.Data(round, entry.getValue().getCapital()
									+ entry.getValue().getActionsValue(currentValues)));

					i++;
				}
			}
		});
	}

	// -------------------------------------------------Others

	@Override
	public void run() {
		// The flag is true only while super.run() executes; the controller's send() checks it so
		// that it does not start a second thread.
		isRunning = true;
		super.run();
		isRunning = false;
	}

	public boolean isRunning() {
		return isRunning;
	}

	public void setGUIData(ArrayList<XYChart.Series<Integer, Integer>> seriesCapital,
			ArrayList<XYChart.Series<Integer, Integer>> seriesAction, LineChart<Integer, Integer> lc_actions,
			Label l_info) {
		this.lc_actions = lc_actions;
		this.seriesCapital = seriesCapital;
		this.seriesAction = seriesAction;
		this.l_info = l_info;
	}

	// -------------------------------------------------Network methods

	@Override
	protected void clientConnected(SocketChannel client) {
	}

	@Override
	protected void clientDisconnected(SocketChannel client) {

	}

	@Override
	protected void recData(SocketChannel client, AAction action) {
		// Only handshakes and strings are handled; any other type is logged and ignored.
		switch (action.getType()) {

		case HAND_CHECK:
			recHandCheck(client, (HandCheckAction) action);
			break;

		case SIMPLE_STRING:
			recSimpleString(client, (SimpleStringAction) action);
			break;

		default:
			System.out.println("### Receive other paquet (" + client + ") ###");
			break;
		}
	}

	public LinkedList<String> getLines() {
		return lines;
	}

	// -------------------------------------------------Hand

	private void recHandCheck(SocketChannel client, HandCheckAction action) {
		System.out.println("### Receive HandCheck (" + client + ") ###");
		// Only the client's magic number is accepted, and only while seats remain. The reply is the
		// server's. A repeated handshake from the same channel replaces its Client without changing
		// the count.
		if (action.getMagickNumber() == DEFINE.magickNumberClient && clients.size() != nbClient) {
			// Each Client starts with the common capital, the number of lines left and the company
			// count.
			clients.put(client, new Client(capital, lines.size(), nbCompanies));
			sendData(client, new HandCheckAction(DEFINE.magickNumberServer));

			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					l_info.setText("En attente des clients (" + clients.size() + "/" + nbClient + ")...");
				}
			});

			// The handshake that fills the last seat starts the trading.
			if (clients.size() == nbClient)
				start();
		}
	}

	// -------------------------------------------------Simple string

	private void recSimpleString(SocketChannel client, SimpleStringAction action) {
		System.out.println("<<< (" + client + ") " + action.getData());

		// Strings from a channel without an accepted handshake are dropped, and the first string
		// after the handshake is taken as the client's name.
		Client clientData = clients.get(client);
		if (clientData == null)
			return;
		if (clientData.getName() == null) {
			clientData.setName(action.getData());
			return;
		}

		// Only the first valid answer in a round is recorded; sendNext() clears the flag for every
		// client when the next line goes out.
		if (!clientData.isAnswerOK())
			handleClientAnswer(client, action.getData());
		if (allClientsSendAnswer()) {
			actualizeGUIData();
			// With no lines left, finish() only prints each client's final state, and no further
			// line is sent.
			if (lines.isEmpty())
				finish();
			else
				sendNext();
		}
	}

	private void finish() {
		System.out.println("### FINISHHHH ! ###");
		for (Map.Entry<SocketChannel, Client> entry : clients.entrySet()) {
			System.out.println(entry.getValue());
		}
	}

	private void handleClientAnswer(SocketChannel client, String answer) {
		Client clientInfo = clients.get(client);
		if (clientInfo == null || answer == null)
			return;

		String[] values = answer.split(";");
		// Fewer fields than companies leaves the answer unset, so the client can send again;
		// fields beyond the company count are ignored.
		if (values.length < nbCompanies)
			return;
		Integer[] transaction = new Integer[nbCompanies];
		// With 3 companies, "2; -1;0" gives [2, -1, 0]; trim() allows the spaces. Any non-integer
		// field returns before the answer is marked.
		try {
			for (int i = 0; i < nbCompanies; i++)
				transaction[i] = Integer.parseInt(values[i].trim());
		} catch (NumberFormatException e) {
			return;
		}

		clientInfo.setAnswerOK(true);
		// The transaction is applied at currentValues, which are the prices of the line this
		// answer responds to.
		clientInfo.addTransaction(currentValues, transaction);
	}

	private boolean allClientsSendAnswer() {
		// An empty map yields false, so no round can complete before anyone has joined.
		if (clients.isEmpty())
			return false;
		for (Map.Entry<SocketChannel, Client> entry : clients.entrySet())
			if (!entry.getValue().isAnswerOK())
				return false;
		return true;
	}

	public void setLimitRound(int limitRound) {
		this.limitRound = limitRound;
	}

	public int getLimitRound() {
		return limitRound;
	}

	private void start() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				l_info.setText("READY : " + lines.size() + " lignes restantes dans le fichier.");
			}
		});

		System.out.println("### START TRADING ! ###");
		for (Map.Entry<SocketChannel, Client> entry : clients.entrySet()) {
			sendData(entry.getKey(), new LaunchTradeAction(capital, lines.size()));
			System.out.println("### Launch Trade with " + capital + " capital and " + lines.size() + " days and "
					+ nbCompanies + " companies ###");
			// The company line follows the launch data, so each client receives the header before
			// the first day line.
			sendData(entry.getKey(), new SimpleStringAction(companies));
			System.out.println(">>> " + companies);
		}
		sendNext();
	}

	@Override
	protected boolean condition() {
		// This method returns false only when every seat is filled and round equals limitRound; in
		// every other case it returns true.
		if (clients.size() != nbClient)
			return true;
		if (limitRound == -1 || limitRound < round || round < limitRound)
			return true;
		if (round < limitRound) {
			limitRound++;
			return true;
		} else
			return false;
	}

	private void sendNext() {
		try {
			// Each line is delayed by 200 ms on the calling thread.
			Thread.sleep(200L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// poll() removes the head of the queue, so the lines still queued are the days not yet
		// played, and round counts the lines sent.
		String line = lines.poll();
		setCurrentValues(line);
		System.out.println(">>> " + line);
		for (Map.Entry<SocketChannel, Client> entry : clients.entrySet()) {
			entry.getValue().setAnswerOK(false);
			sendData(entry.getKey(), new SimpleStringAction(line));
		}
		round++;
	}

	private void setCurrentValues(String valuesString) {
		// Commas are taken as decimal separators: "12,5;3" gives 12.5 and 3.0. Fields beyond the
		// company count are ignored.
		String[] values = valuesString.split(";");
		for (int i = 0; i < nbCompanies; i++)
			currentValues[i] = Double.parseDouble(values[i].replace(',', '.'));
	}
}
