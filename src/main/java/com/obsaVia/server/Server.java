/*
 * Opens the JavaFX window built from the Mainview layout and gives its controller the stage before
 * showing it.
 */
package com.obsaVia.server;

import com.obsaVia.server.view.MainviewController;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Server extends Application {

	@Override
	public void start(Stage primaryStage) throws Exception {
		// The relative path resolves beside this class's package, so the layout must sit in a view
		// folder there.
		FXMLLoader loader = new FXMLLoader(getClass().getResource("view/Mainview.fxml"));
		primaryStage.setScene(new Scene(loader.load()));
		((MainviewController) loader.getController()).setPrimaryStage(primaryStage);
		primaryStage.show();
	}

	public static void main(String[] args) {
		launch(args);
	}
}
