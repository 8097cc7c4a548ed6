/*
 * Runs whole user-facing jobs through MainActivity as RunApp starts it. Each test makes an
 * NbeBridge before starting, so the scan finds it. It then steps the looper and checks the status
 * line, the log or what the bridge recorded.
 */
package com.peldavia.energysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/** One test a job, through MainActivity and the stand-in bridge as the start command joins them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ADDRESS = "C4:DE:E2:10:20:30";
    private NbeBridge bridge;

    /**
     * The bridge must exist before start, whose scan runs at once; step then completes the
     * connection.
     */
    private MainActivity open() {
        bridge = new NbeBridge(ADDRESS, "NBE-1");
        MainActivity a = RunApp.start().get();
        RunApp.step();
        return a;
    }
    private static String status(MainActivity a) { return RunApp.text(a, R.id.connection); }

    @Test public void startConnectsToTheBridge() {
        assertEquals("Connected to NBE-1 (" + ADDRESS + ")", status(open()));
    }

    @Test public void typedLinesReachTheBridgeAndItsRepliesAreLogged() {
        MainActivity a = open();
        String longLine = "{\"note\":\"" + "x".repeat(300) + "\"}";
        for (String line : List.of("{\"get\":\"gates\"}", longLine)) {
            ((EditText) a.findViewById(R.id.jsonInput)).setText(line);
            a.findViewById(R.id.sendJson).performClick();
            RunApp.step();
        }
        assertEquals(List.of("{\"get\":\"gates\"}", longLine), bridge.lines);
        // The gates poll is logged as its {"gates":true} answer. The 300-character line travels in
        // several chunks and is logged whole as its echo.
        assertEquals("{\"gates\":true}\n" + longLine + "\n", RunApp.text(a, R.id.acLog));
    }

    @Test public void reconnectConnectsAgainAfterItsDelay() {
        MainActivity a = open();
        BluetoothGatt first = bridge.gatt;
        a.findViewById(R.id.reconnectBluetooth).performClick();
        // 650 ms is short of the 700 ms reconnect delay, so the old link is down and the new one
        // not yet made; the next step passes the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        assertFalse(bridge.connected);
        RunApp.step();
        assertTrue(bridge.connected);
        assertNotSame(first, bridge.gatt);
        assertEquals("Connected to NBE-1 (" + ADDRESS + ")", status(a));
    }

    @Test public void droppedLinkShowsDisconnected() {
        MainActivity a = open();
        bridge.drop();
        RunApp.step();
        assertEquals("Disconnected", status(a));
    }

    @Test public void closeEndsTheLinkAndFinishes() {
        MainActivity a = open();
        a.findViewById(R.id.closeApp).performClick();
        RunApp.step();
        assertFalse(bridge.connected);
        assertTrue(a.isFinishing());
    }

    @Test public void bluetoothOffIsReported() {
        // The bridge serves only to reach the adapter and switch it off before the activity
        // starts.
        shadowOf(new NbeBridge(ADDRESS, "NBE-1").adapter).setEnabled(false);
        assertEquals("Please enable Bluetooth", status(RunApp.start().get()));
    }

    @Test public void unnamedAdvertisementIsReportedWithTheDeviceName() {
        // Without the name in the advertisement, the status still shows the device's own name.
        new NbeBridge(ADDRESS, "NBE-1", false);
        assertEquals("Connecting to NBE-1", status(RunApp.start().get()));
    }
}
