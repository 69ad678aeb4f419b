/*
 * Makes Robolectric's Bluetooth shadows behave like the gateway. The constructor binds the app's
 * BleService for bindService. device installs an interceptor that, on connectGatt, builds the
 * gateway's services, wraps the app's GATT callback and reports the connection. The wrapper
 * reassembles the app's packets into items, records them in written and feeds each one to the
 * Gateway, turning a non-empty answer into a notification.
 */
package com.draletro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;

import com.ixreno.BleService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import standin.Gateway;

/**
 * Plays the gateway's BLE side with Robolectric's shadows: binding BleService gets the app's own
 * service, and a device connects as soon as the app asks and offers the gateway's UART service
 * (or another one). The items the app writes, put together from its packets, are answered by the
 * stand-in Gateway in process, each answer in one notification.
 */
class BlePeer {
    /**
     * A UUID other than the UART service's, so get_connected_status finds nothing on such a
     * device.
     */
    private static final UUID OTHER_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");

    private final Gateway gateway;
    /** The whole items the app wrote, in order. */
    final List<byte[]> written = new ArrayList<>();

    BlePeer(Gateway gateway) {
        this.gateway = gateway;
        Application app = RuntimeEnvironment.getApplication();
        BleService service = Robolectric.buildService(BleService.class).create().get();
        // Binding BleService now returns this instance's binder, so the app and the test share one
        // service object.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BleService.class), service.onBind(null));
    }

    /** The device at address; with uart false it offers a service of another UUID. */
    BluetoothDevice device(String address, String name, boolean uart) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Runs at the app's connectGatt, with that call's gatt.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(
                    uart ? BleService.UUID_UART_SERVICE : OTHER_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleService.UUID_UART_NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            // The CCCD lets enable_ble write the descriptor as it would on a real gateway.
            notify.addDescriptor(new BluetoothGattDescriptor(BleService.UUID_CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            // The write characteristic is added in both cases, so with uart false only the service
            // UUID differs.
            service.addCharacteristic(new BluetoothGattCharacteristic(BleService.UUID_UART_WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            shadowOf(gatt).addDiscoverableService(service);
            // The app's callback is swapped for the wrapper, which forwards to it.
            shadowOf(gatt).setGattCallback(answering(shadowOf(gatt).getGattCallback(), notify));
            shadowOf(gatt).notifyConnection(address);
        });
        return device;
    }

    /** Passes everything on to the app's callback, answering each whole item written. */
    private BluetoothGattCallback answering(BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
        return new BluetoothGattCallback() {
            // The bytes of an item not yet complete, carried from packet to packet.
            private byte[] pending = new byte[0];

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                byte[] packet = characteristic.getValue();
                // Checks the 20-byte cut that BleService makes.
                assertTrue("a packet of " + packet.length + " bytes", packet.length <= 20);
                pending = Arrays.copyOf(pending, pending.length + packet.length);
                System.arraycopy(packet, 0, pending, pending.length - packet.length, packet.length);
                // items are [cmd lo][cmd hi][len]..., len being the whole item's length
                while (pending.length >= 3 && pending.length >= (pending[2] & 0xFF)) {
                    // A length byte under 3 still takes 3 bytes, so the loop always consumes
                    // something and never emits an empty item.
                    byte[] item = Arrays.copyOf(pending, Math.max(3, pending[2] & 0xFF));
                    pending = Arrays.copyOfRange(pending, item.length, pending.length);
                    written.add(item);
                    byte[] answer = gateway.answer(item);
                    if (answer.length > 0) {
                        notify.setValue(answer);
                        // The notification reaches the app before its write completes, so the
                        // answer arrives before the next packet is sent.
                        app.onCharacteristicChanged(gatt, notify);
                    }
                }
                // Forwarding the completion lets BleService drop the head and write its next
                // packet.
                app.onCharacteristicWrite(gatt, characteristic, status);
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Forwarded so that the app's connection and discovery broadcasts still happen.
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(gatt, descriptor, status);
            }
        };
    }
}
