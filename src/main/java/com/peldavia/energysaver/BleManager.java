/*
 * Drives one Android BLE link to a device that exchanges newline-terminated JSON. A filtered scan
 * reports candidates and connect() opens GATT. The callback chain (MTU request, then service
 * discovery, then the notification descriptor write) ends with ready set, after which send() may
 * transmit. Outgoing text is cut into MTU-sized chunks held in two queues; writeNext() issues one
 * GATT write at a time, and onCharacteristicWrite() advances or retries it. Incoming notifications
 * are joined in receive() until a newline and then handed to the listener. State is shared between
 * GATT callbacks and the main thread, so changes are made under the instance lock, and each
 * callback first checks that its BluetoothGatt is still the current one.
 */
package com.peldavia.energysaver;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.UUID;

/**
 * BLE bridge: newline-delimited JSON over the Nordic UART Service.
 *
 * Scans for the bridge, keeps a single GATT connection (MTU 247), queues
 * chunked writes with priority for non-poll messages, de-bounces repeated
 * gates/calibration polls and cleans up on link loss.
 */
public class BleManager {
    /**
     * Used only as the scan filter's service UUID; the service, characteristics and descriptor
     * below are looked up after connecting.
     */
    public static final UUID SCAN_UUID = UUID.fromString("a6c8e914-7d2b-4f63-9e50-1c87b3a42d09");
    public static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Written by the phone: writeNext() puts each queued chunk here.
     */
    public static final UUID RX_UUID      = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Notifies the phone: enableNotify() subscribes to it, and its values arrive in receive().
     */
    public static final UUID TX_UUID      = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Descriptor on TX; only a successful write to it in onDescriptorWrite marks the link ready.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Activity activity;
    private final Listener listener;
    private BluetoothLeScanner scanner;
    /**
     * Current connection, or null when idle. isCurrent() compares callback handles to it by
     * identity, so nulling or replacing it silences callbacks from older connections.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic rx;
    private BluetoothGattCharacteristic tx;
    /**
     * Holds received text that has not yet reached a newline, carried across notifications.
     */
    private final StringBuilder buf = new StringBuilder();
    /**
     * Decodes received bytes; rxTail keeps the first bytes of a character split across
     * notifications until the rest arrives.
     */
    private final CharsetDecoder utf8 = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
    private byte[] rxTail = new byte[0];
    /**
     * Holds gates/calibration polls; a message is taken from it only when urgentQueue is empty at
     * a message boundary.
     */
    private final ArrayDeque<byte[]> pollQueue = new ArrayDeque<>();
    /**
     * Holds every message that is not a gates or calibration poll.
     */
    private final ArrayDeque<byte[]> urgentQueue = new ArrayDeque<>();
    /**
     * Maps each queue, keyed by identity, to a FIFO of chunk counts, one per queued message, so
     * writeNext() knows how many chunks to take from one queue before it may switch.
     */
    private final IdentityHashMap<ArrayDeque<byte[]>, ArrayDeque<Integer>> messageLengths = new IdentityHashMap<>();
    private int activeMessageChunks = 0; // chunks left of the current message; messages must not interleave
    /**
     * Tells which queue the current message is drawn from; it is chosen again only when
     * activeMessageChunks is back at 0.
     */
    private boolean activeUrgent = false;
    /**
     * Holds the chunk being written until its write succeeds, so each retry resends the same
     * bytes.
     */
    private byte[] inFlight = null;
    /**
     * Set when a gates poll is sent and cleared when a reply line carries "gates":true; together
     * with gatesSentAt it suppresses repeat polls for 2500 ms.
     */
    private boolean gatesPending = false;
    private boolean calPending = false;
    private long gatesSentAt = 0L;
    private long calSentAt = 0L;
    private int writeRetries = 0;
    /**
     * True while a GATT write is outstanding; writeNext() returns at once while it is set, so only
     * one write is in flight.
     */
    private boolean writing = false;
    /**
     * True only after the notification descriptor write succeeds; send() drops messages until
     * then.
     */
    private boolean ready = false;
    private boolean connecting = false;
    /**
     * Stays 23 until onMtuChanged reports success; 23 gives 20-byte chunks.
     */
    private int mtu = 23;
    private BluetoothDevice lastDevice;
    private Runnable scanStopTask;
    /**
     * Main-looper handler for the scan timeout, write retries and reposted connects.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Every callback except onScanDevice is delivered through runOnUiThread.
     */
    public interface Listener {
        void onScanDevice(BluetoothDevice device, String name);
        void onConnected(String name);
        void onDisconnected();
        void onJson(String json);
        void onError(String msg);
    }

    public BleManager(Activity activity, Listener listener) {
        this.activity = activity; this.listener = listener;
    }

    /**
     * Below API 31 no runtime permission is checked; from 31 on, BLUETOOTH_CONNECT must be
     * granted, and without it name reads, the MTU request and service discovery are skipped.
     */
    private boolean canConnect() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts a low-latency scan limited to SCAN_UUID advertisers and schedules stopScan after 10
     * s. Any earlier pending timeout is cancelled first, so only the latest timer runs. A missing
     * or disabled adapter, or a missing scanner, is reported through onError and no scan starts.
     */
    public void discoverNbeDevices() {
        BluetoothManager bm = (BluetoothManager) activity.getSystemService(Activity.BLUETOOTH_SERVICE);
        BluetoothAdapter ad = bm.getAdapter();
        if (ad == null || !ad.isEnabled()) { listener.onError("Please enable Bluetooth"); return; }
        scanner = ad.getBluetoothLeScanner();
        if (scanner == null) { listener.onError("BLE scanner unavailable"); return; }
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SCAN_UUID)).build();
        scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        if (scanStopTask != null) handler.removeCallbacks(scanStopTask);
        scanStopTask = this::stopScan;
        handler.postDelayed(scanStopTask, 10000);
    }

    /**
     * Also runs as the timeout task: it drops the pending task and stops the scan, swallowing any
     * exception from the scanner.
     */
    public void stopScan() {
        if (scanStopTask != null) { handler.removeCallbacks(scanStopTask); scanStopTask = null; }
        if (scanner != null) { try { scanner.stopScan(scanCallback); } catch (Exception ignored) {} }
    }

    /**
     * gatt must be non-null; connecting covers the setup callbacks and ready covers the usable
     * link.
     */
    public synchronized boolean isConnectedOrConnecting() { return gatt != null && (connecting || ready); }
    private synchronized boolean isCurrent(BluetoothGatt g) { return g != null && g == gatt; }

    private void trace(String msg) {
        Log.d("NBE-BLE-LINK", msg);
    }

    /**
     * Reports every match with the advertised name, else the device's own name when it may be
     * read; the name may still be null.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override public void onScanResult(int type, ScanResult r) {
            BluetoothDevice d = r.getDevice();
            String n = r.getScanRecord() == null ? null : r.getScanRecord().getDeviceName();
            if ((n == null || n.isEmpty()) && canConnect()) n = d.getName();
            listener.onScanDevice(d, n);
        }
    };

    /**
     * Ignores the call while a link is pending or up. Otherwise it clears all link state before
     * opening a new connection, so nothing from a previous link carries over. connectGatt is only
     * called on the main looper; a call from another thread is reposted there and repeats the
     * reset. A failed or null connectGatt leaves gatt null and connecting false, so a later
     * connect can try again.
     */
    @SuppressWarnings("deprecation")
    public synchronized void connect(BluetoothDevice d) {
        if (d == null) return;
        if (isConnectedOrConnecting()) { trace("Ignoring duplicate connect request"); return; }
        lastDevice = d;
        stopScan();
        // gatt is cleared before the old handle is disconnected, so the old handle's late
        // callbacks fail isCurrent.
        BluetoothGatt old = gatt;
        gatt = null;
        if (old != null) { try { old.disconnect(); } catch (Exception ignored) {} try { old.close(); } catch (Exception ignored) {} }
        ready = false; connecting = true; writing = false; pollQueue.clear(); urgentQueue.clear(); messageLengths.clear(); inFlight = null; activeMessageChunks = 0; gatesPending = false; calPending = false; buf.setLength(0); rxTail = new byte[0]; rx=null; tx=null; mtu = 23;
        trace("connectGatt requested address=" + d.getAddress());
        if (Looper.myLooper() != Looper.getMainLooper()) {
            connecting = false;
            handler.post(() -> connect(d));
            return;
        }
        try {
            gatt = d.connectGatt(activity, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (Exception e) {
            connecting = false;
            trace("connectGatt exception: " + e);
            activity.runOnUiThread(() -> listener.onError("Bluetooth connection failed"));
        }
        if (gatt == null) { connecting=false; trace("connectGatt returned null"); }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Closes and ignores callbacks from stale handles. On a successful connect it requests an
        // MTU of 247; if that request is refused, discovery starts at once, otherwise onMtuChanged
        // starts it. Any disconnect or non-success status tears the link down.
        @SuppressWarnings("deprecation")
        @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int state) {
            trace("GATT state=" + state + " status=" + status + " current=" + isCurrent(gatt));
            if (!isCurrent(gatt)) { try { gatt.close(); } catch (Exception ignored) {} return; }
            if (state == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (canConnect() && !gatt.requestMtu(247)) gatt.discoverServices();
            } else if (state == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                synchronized (BleManager.this) {
                    // Checked again under the lock because another thread may have replaced gatt
                    // since the first check; only the current link clears the shared state.
                    if (!isCurrent(gatt)) return;
                    BleManager.this.gatt = null; ready=false; connecting=false; rx=null; tx=null; buf.setLength(0); rxTail = new byte[0];
                    pollQueue.clear(); urgentQueue.clear(); messageLengths.clear(); inFlight = null; activeMessageChunks=0; gatesPending=false; calPending=false; writing=false;
                }
                try { gatt.close(); } catch (Exception ignored) {}
                activity.runOnUiThread(listener::onDisconnected);
            }
        }
        // Discovery runs whether or not the MTU change succeeded; on failure mtu keeps its
        // previous value and chunks stay small.
        @Override public void onMtuChanged(BluetoothGatt gatt, int newMtu, int status) {
            if (!isCurrent(gatt)) return;
            if (status == BluetoothGatt.GATT_SUCCESS) mtu = newMtu;
            if (canConnect()) gatt.discoverServices();
        }
        // A missing service or characteristic is reported and stops setup, leaving ready false so
        // send() keeps dropping messages.
        @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (!isCurrent(gatt)) return;
            trace("Services discovered status=" + status);
            if (status != BluetoothGatt.GATT_SUCCESS) { activity.runOnUiThread(() -> listener.onError("BLE service discovery failed")); return; }
            BluetoothGattService s = gatt.getService(SERVICE_UUID);
            if (s == null) { activity.runOnUiThread(() -> listener.onError("NBE BLE service not found")); return; }
            rx = s.getCharacteristic(RX_UUID); tx = s.getCharacteristic(TX_UUID);
            if (rx == null || tx == null) { activity.runOnUiThread(() -> listener.onError("NBE BLE characteristics not found")); return; }
            enableNotify();
        }
        // The device name falls back to "NBE" when it cannot be read. The UI-thread callback
        // checks isCurrent again because the link may be reset before it runs.
        @SuppressWarnings("deprecation")
        @Override public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            if (!isCurrent(gatt)) return;
            trace("Descriptor write status=" + status);
            if (d.getUuid().equals(CCCD_UUID) && status == BluetoothGatt.GATT_SUCCESS) {
                synchronized(BleManager.this) { ready = true; connecting = false; }
                String n = "NBE";
                if (canConnect() && gatt.getDevice().getName()!=null) n = gatt.getDevice().getName();
                final String nn = n;
                activity.runOnUiThread(() -> { if (isCurrent(gatt)) listener.onConnected(nn); });
            }
        }
        // writing is cleared first because writeNext() will not start while it is set. On success
        // the chunk is discarded, the current message is counted down and the next chunk starts;
        // on failure inFlight is kept for retryWrite().
        @Override public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            if (!isCurrent(gatt)) return;
            synchronized(BleManager.this) {
                writing = false;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    inFlight = null;
                    writeRetries = 0;
                    activeMessageChunks = Math.max(0, activeMessageChunks - 1);
                    writeNext();
                } else {
                    trace("GATT write failed status=" + status + " retry=" + writeRetries);
                    retryWrite();
                }
            }
        }
        // Both notification overloads feed receive(), filtered to the current connection.
        @Override public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) { if (isCurrent(gatt)) receive(c.getValue()); }
        @Override public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) { if (isCurrent(gatt)) receive(value); }
    };

    /**
     * Enables local delivery, then writes the CCCD; completion arrives in onDescriptorWrite.
     */
    @SuppressWarnings("deprecation")
    private void enableNotify() {
        if (tx == null || gatt == null) return;
        gatt.setCharacteristicNotification(tx, true);
        BluetoothGattDescriptor d = tx.getDescriptor(CCCD_UUID);
        if (d == null) { activity.runOnUiThread(() -> listener.onError("BLE notification descriptor missing")); return; }
        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(d);
    }

    /**
     * Decodes and appends each fragment and emits every complete line, while the tail without a
     * newline, and the bytes of a split character, wait for the next notification. For example,
     * "{\"a\":1}\n{\"b" emits {"a":1} and keeps {"b". If the buffer grows past 8192 characters,
     * it is discarded along with any partial line.
     */
    private synchronized void receive(byte[] b) {
        ByteBuffer in = ByteBuffer.allocate(rxTail.length + b.length).put(rxTail).put(b);
        CharBuffer out = CharBuffer.allocate(in.capacity());
        in.flip();
        utf8.decode(in, out, false);
        rxTail = Arrays.copyOfRange(in.array(), in.position(), in.limit());
        out.flip();
        String fragment = out.toString();
        Log.d("NBE-BLE", "RX fragment: " + fragment.replace("\n", "\\n"));
        buf.append(fragment);
        if (buf.length() > 8192) {
            Log.e("NBE-BLE", "RX buffer overflow; clearing " + buf.length() + " bytes");
            buf.setLength(0); rxTail = new byte[0]; return;
        }
        int p;
        while ((p = buf.indexOf("\n")) >= 0) {
            String line = buf.substring(0, p).trim();
            // The reply flags clear the pending bits before the empty-line check.
            if (line.contains("\"gates\":true")) gatesPending=false;
            if (line.contains("\"calibration\":true")) calPending=false;
            buf.delete(0, p + 1);
            if (line.isEmpty()) continue;
            Log.d("NBE-BLE", "RX complete: " + line);
            activity.runOnUiThread(() -> listener.onJson(line));
        }
    }

    /**
     * Drops the message unless the link is ready. A gates or calibration poll is also dropped
     * while an earlier poll of the same kind is unanswered and under 2500 ms old: after one sent
     * at 1000 ms, a repeat at 2000 ms is dropped and one at 3600 ms goes out. The text plus a
     * newline is cut into chunks of mtu − 3 bytes, at least 20. With mtu 247, a 500-byte message
     * becomes chunks of 244, 244 and 12 bytes, and the count 3 is recorded for its queue.
     */
    public synchronized void send(String json) {
        if (!ready || gatt == null || rx == null) { trace("TX dropped (not ready): " + json); return; }
        boolean gates = json.contains("\"get\":\"gates\"");
        boolean cal = json.contains("\"get\":\"calibration\"");
        long now = SystemClock.elapsedRealtime();
        if (gates && gatesPending && now - gatesSentAt < 2500) return;
        if (cal && calPending && now - calSentAt < 2500) return;
        // Mark the poll as pending until its reply arrives.
        if (gates) { gatesPending = true; gatesSentAt = now; }
        if (cal) { calPending = true; calSentAt = now; }
        byte[] all = (json + "\n").getBytes(StandardCharsets.UTF_8);
        int max = Math.max(20, mtu - 3);
        ArrayDeque<byte[]> dest = (gates || cal) ? pollQueue : urgentQueue;
        for (int off = 0; off < all.length; off += max)
            dest.add(Arrays.copyOfRange(all, off, Math.min(all.length, off + max)));
        if (!messageLengths.containsKey(dest)) messageLengths.put(dest, new ArrayDeque<>());
        messageLengths.get(dest).add((all.length + max - 1) / max);
        trace("TX queued priority=" + (!gates && !cal) + " chunks=" + dest.size() + " " + json);
        writeNext();
    }

    /**
     * The resend delay grows by 40 ms per attempt, so attempts 1 to 5 wait 40 to 200 ms. A sixth
     * failure drops everything queued, clears pending polls and reports onError, while the
     * connection stays open.
     */
    private synchronized void retryWrite() {
        if (inFlight == null) return;
        writeRetries++;
        if (writeRetries > 5) {
            trace("GATT write retry limit; resetting pending queues");
            inFlight = null;
            writing = false;
            writeRetries = 0;
            urgentQueue.clear();
            pollQueue.clear();
            messageLengths.clear();
            activeMessageChunks = 0;
            gatesPending = false;
            calPending = false;
            activity.runOnUiThread(() -> listener.onError("BLE transmission failed; reconnect device"));
            return;
        }
        handler.postDelayed(this::writeNext, Math.min(500, writeRetries * 40));
    }

    /**
     * Starts at most one write. At a message boundary (activeMessageChunks is 0) it picks
     * urgentQueue if that is non-empty, else pollQueue, and loads that message's chunk count, so
     * an urgent message waits until the current message's chunks are done. A write the stack
     * rejects goes to retryWrite() with inFlight kept.
     */
    @SuppressWarnings("deprecation")
    private synchronized void writeNext() {
        if (writing || gatt == null || rx == null || !ready) return;
        if (inFlight == null) {
            if (activeMessageChunks == 0) {
                activeUrgent = !urgentQueue.isEmpty();
                ArrayDeque<Integer> lens = messageLengths.get(activeUrgent ? urgentQueue : pollQueue);
                if (lens != null && !lens.isEmpty()) activeMessageChunks = lens.poll();
            }
            inFlight = activeUrgent ? urgentQueue.poll() : pollQueue.poll();
            writeRetries = 0;
        }
        byte[] c = inFlight;
        if (c == null) return;
        rx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        rx.setValue(c);
        boolean accepted = gatt.writeCharacteristic(rx);
        if (accepted) {
            writing = true;
            trace("GATT write started bytes=" + c.length + " highQueue=" + urgentQueue.size() + " pollQueue=" + pollQueue.size());
        } else {
            trace("GATT write rejected by Android stack");
            retryWrite();
        }
    }

    /**
     * Nulls gatt before disconnect and close so the old connection's callbacks are ignored. Unlike
     * a link loss, it does not call onDisconnected. lastDevice is kept for reconnectLast().
     */
    public synchronized void resetConnection() {
        stopScan();
        trace("Intentional resetConnection");
        connecting=false; ready=false; writing=false; pollQueue.clear(); urgentQueue.clear(); messageLengths.clear(); inFlight=null; activeMessageChunks=0; gatesPending=false; calPending=false; buf.setLength(0); rxTail = new byte[0]; rx=null; tx=null;
        BluetoothGatt old = gatt; gatt=null;
        if (old != null) { try { old.disconnect(); } catch (Exception ignored) {} try { old.close(); } catch (Exception ignored) {} }
    }

    /**
     * Reconnects to the remembered device 700 ms after the reset, or starts a new scan if there is
     * none.
     */
    public void reconnectLast() {
        BluetoothDevice d = lastDevice;
        resetConnection();
        if (d != null) new Handler(Looper.getMainLooper()).postDelayed(() -> connect(d), 700);
        else discoverNbeDevices();
    }
    public String lastAddress() { return lastDevice == null ? null : lastDevice.getAddress(); }
    public void disconnect() { trace("User requested disconnect"); resetConnection(); }
    public void close() { resetConnection(); }
}
