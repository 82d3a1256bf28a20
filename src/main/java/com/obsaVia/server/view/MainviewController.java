/*
 * Acts as the JavaFX controller of the server window. Start reads the port, client count, capital
 * and file from the fields, then builds and runs a ServerNetwork that shares this controller's
 * chart series and info label. Send raises the network's round limit and reruns it on a new
 * thread. The slider sets how many x values stay visible, and every change to any series' data
 * recomputes the x-axis bounds.
 */
package com.obsaVia.server.view;

import com.obsaVia.server.ServerNetwork;

import java.io.File;
import java.util.ArrayList;

import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class MainviewController {
    /* GUI Components */
    @FXML
    private TextField tf_nbClients, tf_actionsFile, tf_port, tf_capital;
    @FXML
    private LineChart<Integer, Integer> lc_actions;
    @FXML
    private NumberAxis lc_na_axisX;
    @FXML
    private Slider s_focus;
    @FXML
    private Label l_focus;
    @FXML
    private Button btn_start, btn_search;
    @FXML
    private Label l_info;
    @FXML
    private TextField tf_nbSend;
    @FXML
    private Button btn_send;
    /* Basic data */
    private Stage primaryStage;
    private ServerNetwork network;
    private String actionsFile;
    private int nbClients;
    private int capital;
    private int port;
    /* Graph data */
    private ArrayList<XYChart.Series<Integer, Integer>> seriesCapital = new ArrayList<>();
    private ArrayList<XYChart.Series<Integer, Integer>> seriesAction = new ArrayList<>();
    private int len = 0;
    private int range = 30;

    @FXML
    private void initialize() {
        // Auto-ranging is turned off so that actualizeBound() alone decides the visible window.
        lc_na_axisX.autoRangingProperty().set(false);
        actualizeBound();
        s_focus.valueProperty().addListener((observable, oldValue, newValue) -> {
            range = newValue.intValue();
            // A range of 200 is treated as "all values": actualizeBound() then keeps the lower
            // bound at 0.
            l_focus.setText("Nombre valeurs : " + ((range == 200) ? "MAX" : String.valueOf(range)));
            actualizeBound();
        });
    }

    public void setPrimaryStage(Stage primaryStage) {
        this.primaryStage = primaryStage;
    }

    /* GUI Method */

    @FXML
    private void start(ActionEvent event) {
        actionsFile = tf_actionsFile.getText();
        try {
            nbClients = Integer.parseInt(tf_nbClients.getText());
            capital = Integer.parseInt(tf_capital.getText());
            port = Integer.parseInt(tf_port.getText());
        } catch (NumberFormatException e) {
            return;
        }
        // Invalid values leave the server unstarted and the fields open for another try.
        if (actionsFile == null || nbClients <= 0 || capital <= 0 || port <= 0)
            return;
        System.out.println(this);

        if (network == null)
            initNetwork();
        // network stays null when the server could not start, e.g. on a port in use.
        if (network == null)
            return;
        tf_actionsFile.setDisable(true);
        btn_search.setDisable(true);
        tf_nbClients.setDisable(true);
        tf_capital.setDisable(true);
        tf_port.setDisable(true);
        btn_start.setDisable(true);
        s_focus.setDisable(false);
        tf_nbSend.setDisable(false);
        btn_send.setDisable(false);
        l_focus.setDisable(false);
    }

    @FXML
    private void send(ActionEvent e) {
        // While a run is still in progress, the click does nothing.
        if (network.isRunning())
            return;
        int value = Integer.parseInt(tf_nbSend.getText());
        System.out.println("Send " + value + " lines");
        // The new limit adds to the current one: after Start sets 1, sending 5 gives 6, and
        // condition() turns false once round reaches 6.
        network.setLimitRound(network.getLimitRound()+value);
        new Thread(network).start();
    }

    @FXML
    private void chooseFile(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open actions file");
        File file = fileChooser.showOpenDialog(primaryStage);
        if (file != null)
            tf_actionsFile.setText(file.getAbsolutePath());
    }

    /* Graph management */

    private void actualizeBound() {
        // len comes from the first capital series; each series gets one point per completed round.
        len = (seriesCapital.isEmpty()) ? 0 : seriesCapital.get(0).getData().size();

        // With range 30 and len 45, the bounds are 15..45; with len 10 they are 0..30, leaving
        // room for points to come.
        if (len >= range) {
            lc_na_axisX.setLowerBound((range == 200) ? 0 : len - range);
            lc_na_axisX.setUpperBound(len);
        } else {
            lc_na_axisX.setLowerBound(0);
            lc_na_axisX.setUpperBound(range);
        }
        // The cast applies to the difference before the division by 10: a span of 30 gives a tick
        // of 3, and the upper bound then grows by that one tick (45 becomes 48).
        lc_na_axisX.setTickUnit((int) (lc_na_axisX.getUpperBound() - lc_na_axisX.getLowerBound()) / 10);
        lc_na_axisX.setUpperBound(lc_na_axisX.getUpperBound() + lc_na_axisX.getTickUnit());
    }

    /* Network management */

    private void initNetwork() {
        try {
            // Creates one capital series and one value series per expected client. They are
            // created before the network, which receives these same lists and fills them through
            // runLater.
            for (int i = 0; i < nbClients; i++) {
                seriesCapital.add(new XYChart.Series<>());
                seriesAction.add(new XYChart.Series<>());
                seriesCapital.get(i).getData().addListener(new ListChangeListener<Object>() {
                    @Override
                    public void onChanged(Change<?> c) {
                        actualizeBound();
                    }
                });
                seriesAction.get(i).getData().addListener(new ListChangeListener<Object>() {
                    @Override
                    public void onChanged(Change<?> c) {
                        actualizeBound();
                    }
                });
            }

            network = new ServerNetwork(port, nbClients, capital, actionsFile);
            network.setGUIData(seriesCapital, seriesAction, lc_actions, l_info);
            // launch() reads the actions file; a missing or empty file throws into the catch
            // below, and the fields stay editable.
            network.launch();
            // The port is bound here, so that a port in use fails this Start.
            network.init();

            // The first run is limited to round 1.
            network.setLimitRound(1);

            l_info.setText("En attente des clients (0/" + nbClients + ")...");
            new Thread(network).start();

        } catch (Exception e) {
            e.printStackTrace();
            // With network still null, start() returns before disabling the fields, so Start can
            // be pressed again.
            network = null;
        }

    }

    @Override
    public String toString() {
        return "MainviewController [actionsFile=" + actionsFile + ", nbClients=" + nbClients + ", capital=" + capital
                + ", port=" + port + "]";
    }
}
