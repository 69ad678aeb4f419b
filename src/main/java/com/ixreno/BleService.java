/*
 * Owns one GATT connection at a time. connect opens it, and the callback turns connection,
 * discovery and notification events into broadcasts. A caller that has seen
 * ACTION_GATT_SERVICES_DISCOVERED passes the services to get_connected_status to pick the UART
 * characteristics before calling enable_ble and sending. Outgoing data is cut into 20-byte packets
 * held in a queue that is drained one write at a time, each write's completion starting the next.
 * The queue is shared by caller threads and the GATT callback thread, so it is always used under
 * its own lock.
 */
package com.ixreno;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * The BLE link to the gateway over Android's GATT API. The gateway offers a UART service: the
 * phone writes frames to its write characteristic and the gateway answers through notifications
 * of its notify characteristic. Connection changes and received data go out as the broadcasts
 * MainActivity and BleActivity listen for.
 */
public class BleService extends Service {
    private static final String TAG = BleService.class.getSimpleName();

    /**
     * These are the action strings the service broadcasts, and receivers must filter on these
     * exact values.
     */
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    /**
     * The extra of ACTION_DATA_AVAILABLE that holds the notified bytes.
     */
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /** The gateway's UART service and its two characteristics. */
    public static final UUID UUID_UART_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UUID_UART_WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UUID_UART_NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /** Client characteristic configuration descriptor, which switches notifications on. */
    public static final UUID UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** A write carries at most 20 bytes, the payload of the default ATT MTU. */
    private static final int PACKET_SIZE = 20;

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private String mBluetoothDeviceAddress;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    /** Packets waiting to be written; the head is the one being written. */
    private final LinkedList<byte[]> mTxPackets = new LinkedList<byte[]>();

    /**
     * Handed to binders in this process so they can call the service's methods directly.
     */
    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Discovery starts as soon as the link is up, and its result comes later to
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED);
                Log.i(TAG, "Connected, discovering services: " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (mTxPackets) {
                    // Packets queued for the lost link are dropped, so a later connection starts
                    // with an empty queue and BLESend starts writing again.
                    mTxPackets.clear();
                }
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A failed discovery sends nothing, so listeners never get services for it.
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (mTxPackets) {
                // The head has finished, whatever the status, so it is removed and the next packet
                // written; an empty queue stops here.
                mTxPackets.poll();
                writePacket();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            // The value is read on the callback thread and goes out as the EXTRA_DATA byte array.
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
            sendBroadcast(intent);
        }
    };

    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * @return false when the phone has no Bluetooth adapter.
     */
    public boolean initialize() {
        // The adapter is looked up once and kept, and later calls only report it.
        if (mBluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        return mBluetoothAdapter != null;
    }

    /**
     * Connects GATT to the device at address; the result arrives as ACTION_GATT_CONNECTED.
     *
     * @return false when there is no adapter or the address is not a Bluetooth address.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) return false;
        // The same address with a live gatt reconnects that gatt rather than making a new one.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            return mBluetoothGatt.connect();
        }
        BluetoothDevice device;
        try {
            device = mBluetoothAdapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Not a device address: " + address);
            return false;
        }
        // A previous connection is closed first and the old characteristics forgotten. Nothing is
        // sent to the new device until get_connected_status finds its UART service.
        if (mBluetoothGatt != null) mBluetoothGatt.close();
        mWriteCharacteristic = null;
        mNotifyCharacteristic = null;
        // With autoConnect false the connection is made directly, once, instead of waiting for the
        // device to appear.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) mBluetoothGatt.disconnect();
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null until connect has made a gatt.
        if (mBluetoothGatt == null) return null;
        return mBluetoothGatt.getServices();
    }

    /**
     * @return 1 when the gateway's UART service, with its write and notify characteristics, is
     * among services (they are kept for sending and receiving), else 0.
     */
    public int get_connected_status(List<BluetoothGattService> services) {
        // Only the first UART service that has both characteristics counts, and a UART service
        // missing either is skipped.
        for (BluetoothGattService service : services) {
            if (!UUID_UART_SERVICE.equals(service.getUuid())) continue;
            BluetoothGattCharacteristic write = service.getCharacteristic(UUID_UART_WRITE);
            BluetoothGattCharacteristic notify = service.getCharacteristic(UUID_UART_NOTIFY);
            if (write != null && notify != null) {
                mWriteCharacteristic = write;
                mNotifyCharacteristic = notify;
                return 1;
            }
        }
        // On 0 the kept characteristics stay as they were.
        return 0;
    }

    /**
     * Turns on the notifications of the UART notify characteristic, the only channel (0).
     */
    public void enable_ble(int channel) {
        if (mBluetoothGatt == null || mNotifyCharacteristic == null) return;
        // Notifications need both the local flag and the peer's CCCD written. Without a CCCD only
        // the local flag is set.
        mBluetoothGatt.setCharacteristicNotification(mNotifyCharacteristic, true);
        BluetoothGattDescriptor descriptor = mNotifyCharacteristic.getDescriptor(UUID_CCCD);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Writes the first len bytes of data to the write characteristic, in packets of at most 20
     * bytes; each packet goes once the previous one is written.
     */
    public void BLESend(byte[] data, int len) {
        if (mBluetoothGatt == null || mWriteCharacteristic == null) return;
        synchronized (mTxPackets) {
            // Only an empty queue has no write in flight. Otherwise the onCharacteristicWrite of
            // the pending write picks up the new packets.
            boolean idle = mTxPackets.isEmpty();
            for (int i = 0; i < len; i += PACKET_SIZE) {
                // For example, len 45 gives packets of 20, 20 and 5 bytes, and len 0 queues
                // nothing.
                mTxPackets.add(Arrays.copyOfRange(data, i, Math.min(len, i + PACKET_SIZE)));
            }
            if (idle) writePacket();
        }
    }

    private void writePacket() {
        // Callers hold the mTxPackets lock, and the head stays queued until its write completes.
        byte[] packet = mTxPackets.peek();
        if (packet == null) return;
        mWriteCharacteristic.setValue(packet);
        if (!mBluetoothGatt.writeCharacteristic(mWriteCharacteristic)) {
            Log.w(TAG, "Write refused, " + mTxPackets.size() + " packets dropped");
            // A refused write would never call back, so the queue is emptied to let the next
            // BLESend start afresh.
            mTxPackets.clear();
        }
    }

    /**
     * Sends text as its bytes, or, when hex is set, the bytes its hex digits spell.
     *
     * @return how many bytes went (0 while no UART service is connected).
     */
    public int sendText(String text, boolean hex) {
        if (mWriteCharacteristic == null) return 0;
        // Hex text uses two digits per byte, so "01A0" sends 01 A0. Without hex, the platform's
        // default charset encodes the text.
        byte[] data = hex ? subprog.hex2byte(text.getBytes()) : text.getBytes();
        BLESend(data, data.length);
        return data.length;
    }

    /**
     * Writes the app password to the module through the UART write characteristic.
     */
    public void set_APP_PASSWORD(String password) {
        // The password goes out like any other data, in 20-byte packets, once a UART write
        // characteristic is known.
        byte[] data = password.getBytes();
        BLESend(data, data.length);
    }
}
