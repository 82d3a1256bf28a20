package com.obsaVia.server.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obsaVia.client.Client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ViewsTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void startToolkit() {
		Platform.startup(() -> {
		});
	}

	private static <T> T onFx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get(10, TimeUnit.SECONDS);
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Loads the main view, fills its fields as a user would and presses Start. */
	private static Map<String, Object> start(String nbClients, String capital, int port) throws Exception {
		Path prices = Files.writeString(dir.resolve("prices.txt"), "A;B\n10;20\n8,5;25\n12;22\n");
		return onFx(() -> {
			FXMLLoader loader = new FXMLLoader(MainviewController.class.getResource("Mainview.fxml"));
			loader.load();
			Map<String, Object> nodes = loader.getNamespace();
			((TextField) nodes.get("tf_actionsFile")).setText(prices.toString());
			((TextField) nodes.get("tf_nbClients")).setText(nbClients);
			((TextField) nodes.get("tf_capital")).setText(capital);
			((TextField) nodes.get("tf_port")).setText(String.valueOf(port));
			((Button) nodes.get("btn_start")).fire();
			return nodes;
		});
	}

	@Test
	void aTradingSessionPlotsTheCapitalLeftByEachRound() throws Exception {
		int port = freePort();
		Map<String, Object> nodes = start("1", "10000", port);
		// Start has bound the port, so the client joins at once.
		Thread client = new Thread(() -> {
			try {
				new Client("stubs/trade", "alice", "localhost", port).run();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		client.setDaemon(true);
		client.start();

		LineChart<?, ?> chart = (LineChart<?, ?>) nodes.get("lc_actions");
		Callable<XYChart.Series<?, ?>> capital = () -> chart.getData().isEmpty() ? null : chart.getData().get(0);
		long deadline = System.currentTimeMillis() + 30000;
		// Send is refused while a round is running, so pressing it again only plays the next line.
		while (System.currentTimeMillis() < deadline
				&& onFx(() -> capital.call() == null || capital.call().getData().size() < 3)) {
			onFx(() -> {
				((Button) nodes.get("btn_send")).fire();
				return null;
			});
			Thread.sleep(500);
		}

		XYChart.Series<?, ?> series = onFx(capital);
		assertEquals("alice - capital", series.getName());
		// Holds on the first line, buys the first company at 8,5 (10 paid), then sells it at 12
		// (9 back) and buys the second at 22 (25 paid).
		assertEquals(List.of(10000, 9990, 9974),
				onFx(() -> series.getData().stream().map(XYChart.Data::getYValue).toList()));
	}

	@Test
	void startRefusesWrongFieldsAndLetsTheUserTryAgain() throws Exception {
		int port = freePort();
		try (ServerSocket taken = new ServerSocket(0)) {
			// No client, a capital that is no number and a port in use each leave the server unstarted.
			List<Map<String, Object>> windows = List.of(start("0", "10000", port), start("1", "ten", port),
					start("1", "10000", taken.getLocalPort()));
			for (Map<String, Object> nodes : windows) {
				assertEquals("", onFx(() -> ((Label) nodes.get("l_info")).getText()));
				assertEquals(List.of(false, true), onFx(() -> List.of(((Button) nodes.get("btn_start")).isDisabled(),
						((Button) nodes.get("btn_send")).isDisabled())));
			}
			assertThrows(ConnectException.class, () -> new Socket("localhost", port).close());
			// The fields stay open, so the same window starts once the port is free.
			onFx(() -> {
				((TextField) windows.get(2).get("tf_port")).setText(String.valueOf(port));
				((Button) windows.get(2).get("btn_start")).fire();
				return null;
			});
			new Socket("localhost", port).close();
		}
	}

	@Test
	void listViewItemLoadsItsView() throws Exception {
		List<String> ids = onFx(() -> new ListViewItem().gethBox().getChildren().stream().map(Node::getId).toList());
		assertEquals(List.of("label1", "label2"), ids);
	}
}
