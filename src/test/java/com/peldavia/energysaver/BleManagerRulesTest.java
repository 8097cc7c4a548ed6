/*
 * Drives one BleManager directly against an NbeBridge in Robolectric's Bluetooth shadows, with the
 * test as listener. The listener connects on each scan result and records events in order. Each
 * test opens a link, sends lines and steps or advances the main looper, then checks the whole
 * lines and chunk sizes the bridge got and what came back. Refused MTU, failing writes and a
 * missing service are set on the bridge or its shadow GATT.
 */
package com.peldavia.energysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The rules BleManager's jobs rest on, through BleManager and the stand-in bridge. */
@RunWith(RobolectricTestRunner.class)
public class BleManagerRulesTest implements BleManager.Listener {
    /**
     * Built as a field, so each test's bridge is advertising before any scan starts.
     */
    private final NbeBridge bridge = new NbeBridge("C4:DE:E2:10:20:30", "NBE-1");
    private final List<String> events = new ArrayList<>();
    private BleManager ble;

    /**
     * Connecting on every scan match carries discoverNbeDevices through to a ready link.
     */
    @Override public void onScanDevice(BluetoothDevice device, String name) { ble.connect(device); }
    @Override public void onConnected(String name) { events.add("connected"); }
    @Override public void onDisconnected() { events.add("disconnected"); }
    @Override public void onJson(String json) { events.add(json); }
    @Override public void onError(String msg) { events.add("error: " + msg); }

    /** A BleManager of the test's own on the started app, with the Bluetooth permissions granted. */
    private BleManager manager() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        return new BleManager(Robolectric.buildActivity(MainActivity.class).setup().get(), this);
    }

    private void open() {
        ble = manager();
        ble.discoverNbeDevices();
        idle();
    }

    /**
     * idle runs only tasks already due; idleFor also moves the clock, which delayed retries,
     * reconnects and poll timeouts need.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    private static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    private static String pad(int n) { return "x".repeat(n); }

    @Test public void messagesAreCutIntoMtuSizedChunksAndArriveWhole() {
        open();
        // 6 + 492 + 2 = 500 characters plus the newline make 501 bytes: 244 + 244 + 13.
        String message = "{\"p\":\"" + pad(492) + "\"}";
        ble.send(message);
        idle();
        assertEquals(List.of(244, 244, 13), bridge.chunkSizes);
        assertEquals(List.of(message), bridge.lines);

        // A refused MTU stays 23, so chunks hold 20 bytes: 501 bytes need 25 full chunks and one
        // of 1.
        bridge.refuseMtu = true;
        ble.reconnectLast();
        idleFor(800);
        bridge.chunkSizes.clear();
        ble.send(message);
        idle();
        assertEquals(26, bridge.chunkSizes.size());
        assertEquals(List.of(20, 1), bridge.chunkSizes.subList(24, 26));
        assertEquals(List.of(message, message), bridge.lines);
    }

    @Test public void urgentMessagesOvertakeQueuedPollsOnlyAtMessageBoundaries() {
        open();
        String gates = "{\"get\":\"gates\",\"p\":\"" + pad(300) + "\"}";
        String urgent = "{\"set\":\"" + pad(300) + "\"}";
        // gates is already being written in chunks when urgent is queued, so gates finishes first
        // and urgent goes ahead of the queued calibration poll.
        ble.send(gates);
        ble.send("{\"get\":\"calibration\"}");
        ble.send(urgent);
        idle();
        assertEquals(List.of(gates, urgent, "{\"get\":\"calibration\"}"), bridge.lines);
    }

    @Test public void pollsWaitForTheirReplyOrTwoAndAHalfSecondsAndNothingGoesBeforeTheLink() {
        ble = manager();
        idle();
        ble.discoverNbeDevices();
        shadowOf(Looper.getMainLooper()).runOneTask(); // linked, notifications not yet confirmed
        // Sent before the descriptor write is confirmed, this poll never reaches the bridge.
        ble.send("{\"get\":\"gates\"}");
        idle();
        ble.send("{\"get\":\"gates\",\"n\":1}"); // echoed, not answered: stays pending
        // n:2 and, below, n:3 are sent while n:1 still awaits its reply; neither reaches the
        // bridge.
        ble.send("{\"get\":\"gates\",\"n\":2}");
        idle();
        ble.send("{\"get\":\"gates\",\"n\":3}");
        // Exactly 2500 ms after n:1 its wait lapses, so the plain gates poll goes, and its
        // {"gates":true} answer lets n:5 go at once.
        idleFor(2500);
        ble.send("{\"get\":\"gates\"}"); // answered with "gates":true
        idle();
        ble.send("{\"get\":\"gates\",\"n\":5}");
        idle();
        assertEquals(List.of("{\"get\":\"gates\",\"n\":1}", "{\"get\":\"gates\"}", "{\"get\":\"gates\",\"n\":5}"), bridge.lines);
    }

    @Test public void rejectedWritesAreRetriedThenDroppedAfterTheSixthFailure() {
        open();
        shadowOf(bridge.gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        ble.send("{\"a\":1}");
        idleFor(100);
        shadowOf(bridge.gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        idleFor(100);
        assertEquals(List.of("{\"a\":1}"), bridge.lines);

        ble.send("{\"b\":2}"); // in flight while the next two wait
        ble.send("{\"c\":3}");
        ble.send("{\"e\":5}");
        // b's write was already accepted, so the failures fall on c.
        shadowOf(bridge.gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        idle();
        idleFor(599); // retries after 40, 80, 120, 160 and 200 ms
        assertFalse(events.contains("error: BLE transmission failed; reconnect device"));
        // The delays add up to 600 ms, so the sixth failure and its error come one millisecond
        // later.
        idleFor(1);
        assertTrue(events.contains("error: BLE transmission failed; reconnect device"));
        shadowOf(bridge.gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        idleFor(1000);
        // Neither c nor the queued e is sent after the error, yet the link stays up and d goes
        // through.
        ble.send("{\"d\":4}");
        idle();
        assertEquals(List.of("{\"a\":1}", "{\"b\":2}", "{\"d\":4}"), bridge.lines);
        assertTrue(ble.isConnectedOrConnecting());
    }

    @Test public void receivedFragmentsAreJoinedEmptyLinesSkippedAndOverflowDiscarded() {
        bridge.refuseMtu = true; // replies arrive in 20-byte fragments
        open();
        String longLine = "{\"long\":\"" + pad(9000) + "\"}";
        // The 58-character line plus newline returns as 20, 20 and 19 bytes that must be joined;
        // index 1 follows the connected event.
        for (String line : List.of("{\"a\":\"" + pad(50) + "\"}", "", longLine, "{\"b\":2}")) ble.send(line);
        idle();
        assertEquals("{\"a\":\"" + pad(50) + "\"}", events.get(1));
        assertFalse(events.contains(""));
        // The 9000-character echo is dropped, yet the b line after it still arrives whole.
        assertFalse(events.contains(longLine));
        assertEquals("{\"b\":2}", events.get(events.size() - 1));
    }

    @Test public void callbacksOfAnOldConnectionAreIgnoredAfterReconnect() {
        open();
        BluetoothGatt old = bridge.gatt;
        ble.reconnectLast();
        idleFor(800);
        events.clear();
        // Both go through the old GATT's callback and must not reach the listener once a new link
        // is current.
        shadowOf(old).getGattCallback().onCharacteristicChanged(old, null, "{\"stale\":1}\n".getBytes(StandardCharsets.UTF_8));
        shadowOf(old).getGattCallback().onConnectionStateChange(old, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        ble.send("{\"a\":1}");
        idle();
        assertEquals(List.of("{\"a\":1}"), events);
    }

    @Test public void aDeviceWithoutTheNbeServiceNeverBecomesReady() {
        // Only Generic Access is offered, so the error is the sole event, with no connected event,
        // and the send writes nothing.
        bridge.offerService = false;
        open();
        ble.send("{\"a\":1}");
        idle();
        assertEquals(List.of("error: NBE BLE service not found"), events);
        assertEquals(List.of(), bridge.lines);
    }
}
