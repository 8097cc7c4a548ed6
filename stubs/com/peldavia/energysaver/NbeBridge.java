/*
 * Stand-in for the NBE bridge device, which can't be had here; it is not the device's firmware.
 * Built on Robolectric's Bluetooth shadows: it turns the adapter on and advertises SCAN_UUID (and
 * its name), offers the Nordic UART service on connectGatt, confirms the descriptor write and each
 * write to RX later on the main looper, as a real device's answer comes, joins the written chunks
 * into lines and answers each line in notifications of at most MTU - 3 bytes: {"get":"NAME"} with
 * {"NAME":true}, any other line echoed back unchanged.
 */
package com.peldavia.energysaver;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NbeBridge {
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Pattern GET = Pattern.compile("\\{\"get\":\"([^\"]*)\"\\}");
    public final BluetoothAdapter adapter;
    public final BluetoothDevice device;
    /** Every complete line written to RX, in order. */
    public final List<String> lines = new ArrayList<>();
    /** The size of every chunk written to RX, in order. */
    public final List<Integer> chunkSizes = new ArrayList<>();
    /** Set before connecting: offer no NBE service, or refuse the MTU exchange (MTU stays 23). */
    public boolean offerService = true, refuseMtu;
    public BluetoothGatt gatt;
    public boolean connected;
    private final ByteArrayOutputStream partial = new ByteArrayOutputStream();
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic tx;
    private int mtu = 23;

    public NbeBridge(String address, String name) { this(address, name, true); }

    public NbeBridge(String address, String name, boolean nameInAdvertisement) {
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        ByteBuffer adv = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        adv.put((byte) 17).put((byte) 0x07)
                .putLong(BleManager.SCAN_UUID.getLeastSignificantBits()).putLong(BleManager.SCAN_UUID.getMostSignificantBits());
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        if (nameInAdvertisement) adv.put((byte) (n.length + 1)).put((byte) 0x09).put(n);
        ScanRecord record = ScanRecord.parseFromBytes(Arrays.copyOf(adv.array(), adv.position()));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -50, 0));
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Drops the link as a device that goes out of range. */
    public void drop() { shadowOf(gatt).notifyDisconnection(device.getAddress()); }

    private void accept(BluetoothGatt g) {
        gatt = g; mtu = 23; partial.reset();
        // Without the NBE service the device still offers Generic Access, as every device does.
        UUID service = offerService ? BleManager.SERVICE_UUID : UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
        BluetoothGattService s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BleManager.RX_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        tx = new BluetoothGattCharacteristic(BleManager.TX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(rx); s.addCharacteristic(tx);
        shadowOf(g).addDiscoverableService(s);
        shadowOf(g).allowCharacteristicNotification(tx);
        BluetoothGattCallback app = shadowOf(g).getGattCallback();
        this.app = app;
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt b, int status, int state) {
                if (b == gatt) connected = state == BluetoothProfile.STATE_CONNECTED;
                app.onConnectionStateChange(b, status, state);
            }
            @Override public void onMtuChanged(BluetoothGatt b, int newMtu, int status) {
                int st = refuseMtu ? BluetoothGatt.GATT_FAILURE : status;
                if (st == BluetoothGatt.GATT_SUCCESS) mtu = newMtu;
                app.onMtuChanged(b, newMtu, st);
            }
            @Override public void onCharacteristicChanged(BluetoothGatt b, BluetoothGattCharacteristic c, byte[] value) { app.onCharacteristicChanged(b, c, value); }
            @Override public void onServicesDiscovered(BluetoothGatt b, int status) { app.onServicesDiscovered(b, status); }
            @Override public void onDescriptorWrite(BluetoothGatt b, BluetoothGattDescriptor d, int status) { main.post(() -> app.onDescriptorWrite(b, d, status)); }
            @SuppressWarnings("deprecation")
            @Override public void onCharacteristicWrite(BluetoothGatt b, BluetoothGattCharacteristic c, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) { chunkSizes.add(c.getValue().length); received(c.getValue()); }
                main.post(() -> app.onCharacteristicWrite(b, c, status));
            }
        });
        main.post(() -> shadowOf(g).notifyConnection(device.getAddress()));
    }

    private void received(byte[] chunk) {
        for (byte b : chunk) {
            if (b != '\n') { partial.write(b); continue; }
            String line = new String(partial.toByteArray(), StandardCharsets.UTF_8);
            partial.reset();
            lines.add(line);
            Matcher m = GET.matcher(line);
            String reply = m.matches() ? "{\"" + m.group(1) + "\":true}" : line;
            main.post(() -> notify(reply));
        }
    }

    private void notify(String reply) {
        if (!connected) return;
        byte[] all = (reply + "\n").getBytes(StandardCharsets.UTF_8);
        for (int off = 0; off < all.length; off += mtu - 3)
            app.onCharacteristicChanged(gatt, tx, Arrays.copyOfRange(all, off, Math.min(all.length, off + mtu - 3)));
    }
}
