/*
 * Builds one list row by loading ListViewItem.fxml with this object as its controller, which fills
 * the injected box and labels; a load failure is rethrown unchecked.
 */
package com.obsaVia.server.view;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class ListViewItem {
	@FXML
	private HBox hBox;
	@FXML
	private Label label1, label2;

	public ListViewItem() {
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("ListViewItem.fxml"));
		fxmlLoader.setController(this);
		try {
			fxmlLoader.load();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public HBox gethBox() {
		return hBox;
	}
}
