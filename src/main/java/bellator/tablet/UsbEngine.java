/*
 * Runs as a VpnService that starts an AdbPump on a USB device named in a CONNECT intent, after
 * checking the interface and its endpoints and opening the device. Binder calls and the pump's
 * state changes are posted to one handler on the service's main thread, so pump and pumpThread
 * change only there. Each state is sent to registered PumpListeners as a device name and a code. A
 * code at or below 0 leads to the pump being stopped, joined and closed.
 */
package bellator.tablet;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.preference.PreferenceManager;

public final class UsbEngine extends VpnService {
    /**
     * Message 1 registers a listener and, if it is new, sends the current state to all listeners.
     * Message 2 asks the pump to stop, and message 3 handles a pump state change.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    if (callbacks.register((PumpListener) message.obj)) {
                        broadcastCurrentState();
                    }
                    return true;
                case 2:
                    stopPumpIfIdle();
                    return true;
                case 3:
                    handlePumpStateChanged();
                    return true;
                default:
                    return false;
            }
        }
    });
    /**
     * Called on binder threads. isRunning and addListener only report whether their message was
     * queued, and isRunning's message asks the pump to stop.
     */
    private final PumpEngine.Stub binder = new PumpEngine.Stub() {
        @Override
        public boolean isRunning() {
            return handler.sendMessage(Message.obtain(handler, 2, null));
        }

        @Override
        public boolean addListener(PumpListener listener) {
            return handler.sendMessage(Message.obtain(handler, 1, listener));
        }

        @Override
        public boolean removeListener(PumpListener listener) {
            return callbacks.unregister(listener);
        }
    };
    private final RemoteCallbackList<PumpListener> callbacks = new RemoteCallbackList<>();
    private UsbPump pump;
    private Thread pumpThread;

    /**
     * If requestStop returns false the pump is still shutting down, and cleanup happens later in
     * handlePumpStateChanged once it reports 0 or below.
     */
    private void stopPumpIfIdle() {
        if (pump != null && pump.requestStop()) {
            joinPumpThread();
            pump.close();
            pump = null;
        }
    }

    /**
     * Interfaces are tried from the highest index down, and the first match decides the outcome:
     * bad endpoints give -6, a missing native library -5, a failed open or claim -4. Only when
     * nothing matches is -7 sent.
     */
    private void startPump(UsbDevice device) {
        if (pump != null) {
            return;
        }
        int interfaceIndex = device.getInterfaceCount();
        while (interfaceIndex > 0) {
            interfaceIndex--;
            UsbInterface usbInterface = device.getInterface(interfaceIndex);
            // ADB interface: vendor class, subclass 66, protocol 1
            if (usbInterface == null
                    || usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_VENDOR_SPEC
                    || usbInterface.getInterfaceSubclass() != 66 || usbInterface.getInterfaceProtocol() != 1) {
                continue;
            }
            int endpointIndex = usbInterface.getEndpointCount();
            int inPacketMask = 0;
            int outAddress = -1;
            int inAddress = -1;
            boolean valid = true;
            // Every endpoint must pass. The first OUT and first IN endpoints are kept, and another
            // endpoint of the same direction rejects the interface.
            while (endpointIndex > 0) {
                endpointIndex--;
                UsbEndpoint endpoint = usbInterface.getEndpoint(endpointIndex);
                // only bulk endpoints
                if (endpoint == null || endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    valid = false;
                    break;
                }
                // Power-of-two test: 512 & 511 is 0 and passes, while 48 & 47 is 32 and fails.
                int maxPacketSize = endpoint.getMaxPacketSize();
                // packet size must be a power of two of at least 24 bytes
                if (maxPacketSize < 24 || (maxPacketSize & (maxPacketSize - 1)) != 0) {
                    valid = false;
                    break;
                }
                int direction = endpoint.getDirection();
                if (direction == UsbConstants.USB_DIR_OUT && outAddress < 0) {
                    outAddress = endpoint.getAddress();
                } else if (direction == UsbConstants.USB_DIR_IN && inAddress < 0) {
                    inAddress = endpoint.getAddress();
                    // For 512-byte packets the mask is 511.
                    inPacketMask = maxPacketSize - 1;
                } else {
                    valid = false;
                    break;
                }
            }
            if (!valid || outAddress < 0 || inAddress < 0 || inPacketMask == 0) {
                broadcastState(device, -6);
                return;
            }

            try {
                System.loadLibrary("bellator_pump");
            } catch (UnsatisfiedLinkError e) {
                broadcastState(device, -5);
                return;
            }
            UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);
            if (usbManager == null) {
                broadcastState(device, -4);
                return;
            }
            UsbDeviceConnection connection = usbManager.openDevice(device);
            if (connection == null) {
                broadcastState(device, -4);
                return;
            }
            boolean claimed;
            // Any failure while creating the pump or claiming closes the connection and returns
            // without a broadcast.
            try {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                PrivateKeyManager keyManager = new PrivateKeyManager(preferences);
                pump = new AdbPump(handler, new VpnService.Builder(), device, connection, usbInterface,
                        outAddress, inAddress, inPacketMask, keyManager);
                claimed = connection.claimInterface(usbInterface, true);
                if (!claimed) {
                    broadcastState(device, -4);
                }
            } catch (Throwable e) {
                connection.close();
                return;
            }
            // When the claim fails, the unstarted AdbPump is released so a later connect can start.
            if (!claimed) {
                pump.requestStop();
                pump = null;
                connection.close();
                return;
            }
            // The initial state is sent before the thread starts. Any earlier pump thread is
            // joined first, so pumpThread never refers to two live threads.
            broadcastState(device, pump.getState());
            joinPumpThread();
            pumpThread = new Thread(pump);
            pumpThread.start();
            return;
        }
        broadcastState(device, -7);
    }

    /**
     * A positive state is only broadcast. A negative one is broadcast, then the pump is stopped,
     * joined and closed, and (null, 0) follows. For example, -3 sends (device, -3) then (null, 0),
     * and state 0 sends only (null, 0).
     */
    private void handlePumpStateChanged() {
        if (pump != null) {
            int state = pump.getState();
            if (state != 0) {
                broadcastState(this.pump.getDevice(), state);
            }
            if (state <= 0) {
                pump.requestStop();
                joinPumpThread();
                pump.close();
                pump = null;
            } else {
                return;
            }
        }
        broadcastState(null, 0);
    }

    private void joinPumpThread() {
        if (pumpThread != null) {
            try {
                pumpThread.join();
            } catch (InterruptedException ignored) {
            } finally {
                pumpThread = null;
            }
        }
    }

    private void broadcastCurrentState() {
        UsbDevice usbDevice;
        int state;
        if (pump == null) {
            usbDevice = null;
            state = 0;
        } else {
            usbDevice = pump.getDevice();
            state = pump.getState();
        }
        broadcastState(usbDevice, state);
    }

    /**
     * beginBroadcast and finishBroadcast must stay paired. A listener whose process died throws
     * RemoteException and is skipped.
     */
    void broadcastState(UsbDevice device, int code) {
        String deviceName = null;
        if (device != null) {
            deviceName = device.getDeviceName();
        }
        int i = callbacks.beginBroadcast();
        while (i > 0) {
            i--;
            try {
                callbacks.getBroadcastItem(i).onPumpEvent(deviceName, code);
            } catch (RemoteException e) {
            }
        }
        callbacks.finishBroadcast();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only the BIND action gets the PumpEngine binder, and other binds go to
        // VpnService.onBind.
        if ("bellator.tablet.UsbEngine.BIND".equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        // Joining blocks until the pump thread ends. Afterwards, kill() stops any further
        // callbacks.
        if (pump != null) {
            pump.requestStop();
            joinPumpThread();
            pump.close();
            pump = null;
        }
        callbacks.kill();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "bellator.tablet.UsbEngine.CONNECT".equals(intent.getAction())) {
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // A missing grant extra counts as granted.
            boolean permissionGranted =
                    intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
            if (usbDevice != null && permissionGranted) {
                startPump(usbDevice);
            }
        }
        // With no pump running the service stops itself. START_NOT_STICKY avoids a restart without
        // a new intent.
        if (this.pump == null) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * run() works on the pump thread, while getState and requestStop are called on the handler
     * thread, and close() releases the connection after the join.
     */
    abstract static class UsbPump implements Runnable {
        protected final VpnService.Builder builder;
        protected final UsbDeviceConnection connection;
        protected final UsbDevice device;
        protected final Handler handler;

        protected UsbPump(Handler handler, VpnService.Builder builder, UsbDevice device, UsbDeviceConnection connection) {
            this.builder = builder;
            this.handler = handler;
            this.device = device;
            this.connection = connection;
        }

        void close() {
            this.connection.close();
        }

        abstract int getState();

        abstract boolean requestStop();

        final UsbDevice getDevice() {
            return this.device;
        }

        /**
         * Message 3 makes the engine read the new state on the handler thread.
         */
        protected final void notifyStateChanged() {
            handler.sendMessage(Message.obtain(handler, 3, null));
        }
    }
}
