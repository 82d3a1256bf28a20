/*
 * Client program that links a local trading executable to the server. The handshake runs in order:
 * on connect it sends a HandCheckAction carrying the client number. It then checks the server's
 * reply against the server number and, if it matches, sends its name as a SimpleStringAction. A
 * LAUNCH_TRADE action starts the executable with capital and days as arguments and keeps its
 * pipes. After that, each received string is written to the process as one line. From the second
 * string on, one output line is read back and returned to the server.
 */
package com.obsaVia.client;

import com.obsaVia.actions.AAction;
import com.obsaVia.actions.HandCheckAction;
import com.obsaVia.actions.LaunchTradeAction;
import com.obsaVia.actions.SimpleStringAction;
import com.obsaVia.common.DEFINE;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.ClosedChannelException;

public class Client extends AClient {

	private String tradeBin;
	private String name;

	private BufferedReader stdout;
	private BufferedWriter stdin;

	/**
	 * Counts the strings received; while it is 0, the incoming line gets no reply.
	 */
	private int count = 0;

	public Client(String tradeBin, String name, String host, int port) {
		super(host, port);

		this.name = name;
		this.tradeBin = tradeBin;

	}

	@Override
	protected void connectedToServer() {
		try {
			sendData(new HandCheckAction(DEFINE.magickNumberClient));
			System.out.println("### Send HandCheck ###");
		} catch (ClosedChannelException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void recData(AAction action) {
		// The casts hold as long as each action class passes its own e_type to AAction's
		// constructor, as HandCheckAction does.
		switch (action.getType()) {
		case HAND_CHECK:
			recHandCheck((HandCheckAction) action);
			break;
		case SIMPLE_STRING:
			recSimpleString((SimpleStringAction) action);
			break;
		case LAUNCH_TRADE:
			recLaunchTrade((LaunchTradeAction) action);
			break;
		default:
			System.out.println("Other packet receved");

		}

	}

	@Override
	protected void serverDisconnected() {
		// nothing to do
	}

	private void recLaunchTrade(LaunchTradeAction action) {
		try {
			runTrade(action.getCapital(), action.getDays());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void runTrade(Integer capital, Integer days) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(this.tradeBin,
				String.valueOf(capital), String.valueOf(days));
		// With stderr merged into stdout, error text also comes back through readLine() and can be
		// sent to the server as an answer.
		builder.redirectErrorStream(true);
		Process process = builder.start();

		System.out.println("### run " + this.tradeBin + " "
				+ String.valueOf(capital) + " " + String.valueOf(days) + " ###");

		OutputStream stdinStream = process.getOutputStream();
		InputStream stdoutStream = process.getInputStream();

		this.stdout = new BufferedReader(new InputStreamReader(stdoutStream));
		this.stdin = new BufferedWriter(new OutputStreamWriter(stdinStream));
	}

	private void recHandCheck(HandCheckAction action) {
		System.out.println("### Receive HandCheck ###");
		// A wrong number closes the connection before the name is sent, so the server never learns
		// the name.
		if (action.getMagickNumber() != DEFINE.magickNumberServer) {
			disconnectServer();
			return;
		}
		try {
			sendData(new SimpleStringAction(this.name));
		} catch (ClosedChannelException e) {
			e.printStackTrace();
		}

	}

	private void recSimpleString(SimpleStringAction action) {
		System.out.println("<<< " + action.getData());
		try {
			this.stdin.write(action.getData());
			this.stdin.newLine();
			this.stdin.flush();

			if (this.count > 0) {
				// readLine() blocks the selector thread until the process prints a full line, so
				// no other network event is handled in the meantime.
				String line = this.stdout.readLine();
				sendData(new SimpleStringAction(line));
				System.out.println(">>> " + line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// This runs even when the write failed, so the next string is still treated as one that
		// needs an answer.
		this.count++;
	}

	public void test() {
		System.out.println("### Run test mode ###");
		try {
			runTrade(10000, 10);
			this.stdin.write("Total;Bidulle;Roxor Yolow");
			System.out.println(">>> Total;Bidulle;Roxor Yolow");
			this.stdin.newLine();
			this.stdin.flush();
			for (int i = 0; i < 10; i++) {
				this.stdin.write("1,1;1,2;1,3");
				System.out.println(">>> 1,1;1,2;1,3");
				this.stdin.newLine();
				this.stdin.flush();
				String line = this.stdout.readLine();
				System.out.println("<<< " + line);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		Client c;
		// Four arguments give executable, name, host and port. Two arguments ending in -test run
		// the executable locally without a network and use only args[0].
		if (args.length == 4) {
			try {
				c = new Client(args[0], args[1], args[2],
						Integer.parseInt(args[3]));
				c.run();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else if (args.length == 2 && args[1].equals("-test")) {
			c = new Client(args[0], "", "0", 0);
			c.test();
		} else {
			System.out.println("usage : ./client.jar (trade_path name ip port) | -test");
		}

	}
}
