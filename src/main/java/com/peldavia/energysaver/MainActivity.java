/*
 * The launcher screen: asks for the Bluetooth permissions, scans for the NBE bridge through
 * BleManager, connects to the first match and shows the link's state in the status line. Typed
 * JSON lines are sent with Send, and every line the bridge returns is appended to the log.
 */
package com.peldavia.energysaver;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

public class MainActivity extends Activity implements BleManager.Listener {
    private BleManager ble;
    private TextView status;
    private TextView log;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        status = findViewById(R.id.connection); log = findViewById(R.id.acLog);
        ble = new BleManager(this, this);
        EditText input = findViewById(R.id.jsonInput);
        findViewById(R.id.sendJson).setOnClickListener(v -> ble.send(input.getText().toString()));
        findViewById(R.id.reconnectBluetooth).setOnClickListener(v -> ble.reconnectLast());
        findViewById(R.id.closeApp).setOnClickListener(v -> { ble.disconnect(); finish(); });
        requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    /**
     * Scans only when every requested permission was granted.
     */
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        for (int r : results) if (r != PackageManager.PERMISSION_GRANTED) { status.setText("Bluetooth permission denied"); return; }
        if (results.length > 0) ble.discoverNbeDevices();
    }

    @Override protected void onDestroy() { ble.close(); super.onDestroy(); }

    @Override public void onScanDevice(BluetoothDevice device, String name) { status.setText("Connecting to " + name); ble.connect(device); }
    @Override public void onConnected(String name) { status.setText("Connected to " + name + " (" + ble.lastAddress() + ")"); }
    @Override public void onDisconnected() { status.setText("Disconnected"); }
    @Override public void onJson(String json) { log.append(json + "\n"); }
    @Override public void onError(String msg) { status.setText(msg); }
}
