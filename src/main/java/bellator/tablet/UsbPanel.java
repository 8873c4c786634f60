/*
 * Shows each attached USB device as a preference and lets a click start or stop the USB tunnel
 * engine. Device changes come from FileObservers on the /dev/bus/usb bus directories, or from
 * attach and detach broadcasts when none exist, and are funnelled into the UI handler, which
 * rebuilds the list. The engine is bound in onResume and unbound in onPause. Its listener events
 * update summaries for running states and show dialogs for failure codes. Starting a device needs
 * VPN consent first and then USB permission, whose PendingIntent starts the engine.
 */
package bellator.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;

public final class UsbPanel extends PreferenceFragment {

    /**
     * onEvent runs on the observer's own thread, so it only posts messages. A created node is
     * handled after 500 ms and a deleted one at once, and both end in refreshDeviceList.
     */
    private static final class DeviceNodeObserver extends FileObserver {
        private final Handler handler;

        DeviceNodeObserver(File busDir, Handler handler) {
            // Device nodes created or deleted in the bus directory.
            super(busDir.getPath(), CREATE | DELETE);
            this.handler = handler;
        }

        @Override
        public void onEvent(int event, String path) {
            if ((event & CREATE) != 0) {
                handler.sendMessageDelayed(Message.obtain(handler, 2, null), 500);
            }
            if ((event & DELETE) != 0) {
                handler.sendMessage(Message.obtain(handler, 3, null));
            }
        }
    }

    private UsbManager usbManager;
    private TextView emptyView;
    private boolean bound;
    /**
     * Device waiting for the VPN consent activity. It is consumed in onActivityResult.
     */
    private UsbDevicePreference pendingPermissionPref;
    /**
     * Last device reported with a positive state, or null.
     */
    private String connectedDevice;
    private DeviceNodeObserver[] observers;
    private PumpEngine engine;

    /**
     * Message 1 carries an engine event, with the state in arg1 and the device name in obj.
     * Messages 2 and 3 rebuild the list.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    updateDeviceState((String) msg.obj, msg.arg1);
                    return true;
                case 2:
                case 3:
                    refreshDeviceList();
                    return true;
                default:
                    return false;
            }
        }
    });
    private final boolean isKitKatOrLater = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
    /**
     * Called on a binder thread, so the event is handed to the UI handler.
     */
    private final PumpListener engineCallback = new PumpListener.Stub() {
        @Override
        public void onPumpEvent(String devName, int state) {
            handler.sendMessage(Message.obtain(handler, 1, state, 0, devName));
        }
    };
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            final String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                handler.sendMessage(Message.obtain(handler, 2, null));
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                handler.sendMessage(Message.obtain(handler, 3, null));
            }
        }
    };
    /**
     * Registering the callback makes the engine send its current state. A failed registration is
     * ignored.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            engine = PumpEngine.Stub.asInterface(binder);
            try {
                engine.addListener(engineCallback);
            } catch (RemoteException ignored) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            engine = null;
        }
    };

    /**
     * Searches from last to first and casts every entry to UsbDevicePreference. It returns null
     * when no name matches, including a null name.
     */
    private UsbDevicePreference findDevicePreference(String devName) {
        final PreferenceGroup group = getPreferenceScreen();
        int i = group.getPreferenceCount();
        while (i > 0) {
            i--;
            final UsbDevicePreference pref = (UsbDevicePreference) group.getPreference(i);
            if (pref.getDevice().getDeviceName().equals(devName)) {
                return pref;
            }
        }
        return null;
    }

    /**
     * Without an activity the list stays empty and the empty text is cleared.
     */
    private void refreshDeviceList() {
        final Activity activity = getActivity();
        final PreferenceGroup group = getPreferenceScreen();
        group.removeAll();
        if (activity == null) {
            if (emptyView != null) {
                emptyView.setText(null);
            }
            return;
        }

        if (usbManager != null) {
            int n = 0;
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                // From KitKat every device is listed; before it, only devices whose node file
                // exists.
                if (isKitKatOrLater || new File(device.getDeviceName()).exists()) {
                    group.addPreference(new UsbDevicePreference(activity, device));
                    n++;
                }
            }
            if (n == 0 && emptyView != null) {
                emptyView.setText(R.string.no_usb_devices);
            }
        } else if (emptyView != null) {
            emptyView.setText(R.string.no_usb_support);
        }
    }

    /**
     * UsbManager adds the device and the grant result as extras, which UsbEngine.onStartCommand
     * reads. FLAG_ONE_SHOT lets the intent fire once.
     */
    private void requestUsbPermission(UsbDevicePreference pref) {
        final Activity activity = getActivity();
        final Intent intent = new Intent("bellator.tablet.UsbEngine.CONNECT");
        intent.setClass(activity, UsbEngine.class);
        final PendingIntent pend = PendingIntent.getService(activity, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
        usbManager.requestPermission(pref.getDevice(), pend);
    }

    /**
     * Clears the old device's summary when another device is named. States 1 to 6 become a summary
     * and -1 to -7 an alert, while other codes only clear the summary. For example, (name, -3)
     * clears connectedDevice and the summary and shows the connect failure. A device not in the
     * list changes only connectedDevice.
     */
    private void updateDeviceState(String devName, int state) {
        UsbDevicePreference pref;
        if (this.connectedDevice != null && !this.connectedDevice.equals(devName)) {
            pref = findDevicePreference(this.connectedDevice);
            if (pref != null) {
                pref.setSummary(null);
            }
        }
        this.connectedDevice = state <= 0 ? null : devName;
        pref = findDevicePreference(devName);
        if (pref != null) {
            int res;
            switch (state) {
                case 1:
                    res = R.string.usb_initializing;
                    break;
                case 2:
                    res = R.string.usb_configuring;
                    break;
                case 3:
                    res = R.string.usb_connecting;
                    break;
                case 4:
                    res = R.string.usb_approving;
                    break;
                case 5:
                    res = R.string.usb_running;
                    break;
                case 6:
                    res = R.string.usb_closing;
                    break;
                default:
                    res = 0;
                    break;
            }
            if (res == 0) {
                pref.setSummary(null);
            } else {
                pref.setSummary(res);
            }
            switch (state) {
                case -7:
                    res = R.string.usb_failed_on_probe;
                    break;
                case -6:
                    res = R.string.usb_failed_on_verify;
                    break;
                case -5:
                    res = R.string.failed_on_jni_load;
                    break;
                case -4:
                    res = R.string.usb_failed_on_device_open;
                    break;
                case -3:
                    res = R.string.usb_failed_on_device_connect;
                    break;
                case -2:
                    res = R.string.usb_failed_on_tunnel_open;
                    break;
                case -1:
                    res = R.string.usb_failed_on_tunnel_prepare;
                    break;
                default:
                    return;
            }
            new AlertDialog.Builder(getActivity()).setMessage(res).show();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The ListView shows this TextView when empty, and refreshDeviceList sets its text.
        final View listView = getView().findViewById(android.R.id.list);
        if (listView instanceof ListView) {
            final View empty = getView().findViewById(android.R.id.empty);
            if (empty instanceof TextView) {
                emptyView = (TextView) empty;
                ((ListView) listView).setEmptyView(empty);
            }
        }
    }

    @Override
    public void onActivityResult(final int reqCode, final int res, final Intent data) {
        // Request code 1 is the VPN consent. USB permission follows only on RESULT_OK, and the
        // pending device is cleared either way.
        if (reqCode == 1 && pendingPermissionPref != null) {
            if (res == Activity.RESULT_OK) {
                requestUsbPermission(pendingPermissionPref);
            }
            pendingPermissionPref = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.usb_panel);

        final Context ctx = getActivity();
        usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);

        if (usbManager != null) {
            // Each bus subdirectory gets an observer. Without any, the attach and detach
            // broadcasts are used instead.
            final File[] busDirs = new File("/dev/bus/usb").listFiles(new FileFilter() {
                @Override
                public boolean accept(File dir) {
                    return dir.isDirectory();
                }
            });
            if (busDirs == null || busDirs.length <= 0) {
                final IntentFilter filter = new IntentFilter();
                filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                ctx.registerReceiver(receiver, filter);
            } else {
                observers = new DeviceNodeObserver[busDirs.length];
                int i = observers.length;
                while (--i >= 0) {
                    observers[i] = new DeviceNodeObserver(busDirs[i], handler);
                    observers[i].startWatching();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Non-null observers mean observers were started; otherwise the receiver was registered.
        if (usbManager != null) {
            if (observers != null) {
                for (DeviceNodeObserver observer : observers) {
                    observer.stopWatching();
                }
                observers = null;
            } else {
                getActivity().unregisterReceiver(receiver);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Paired with onResume, so no callback stays registered while paused.
        if (engine != null) {
            try {
                engine.removeListener(engineCallback);
            } catch (RemoteException ignored) {
            } finally {
                engine = null;
            }
        }
        if (bound) {
            getActivity().unbindService(serviceConnection);
            bound = false;
        }
        super.onPause();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen prefScreen, Preference pref) {
        if (!(pref instanceof UsbDevicePreference)) {
            return super.onPreferenceTreeClick(prefScreen, pref);
        }

        final UsbDevicePreference devPref = (UsbDevicePreference) pref;
        // Clicking the connected device asks the engine to stop its pump, and the outcome is
        // ignored.
        if (devPref.getDevice().getDeviceName().equals(connectedDevice)) {
            if (engine == null) {
                return true;
            }
            try {
                engine.isRunning();
                return true;
            } catch (RemoteException ignored) {
                return true;
            }
        }

        // A non-null intent means VPN consent is still needed, so the USB request waits for
        // onActivityResult.
        final Intent intent = VpnService.prepare(getActivity());
        if (intent != null) {
            pendingPermissionPref = devPref;
            startActivityForResult(intent, 1);
        } else {
            requestUsbPermission(devPref);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        final Context ctx = getActivity();
        // UsbEngine.onBind returns its binder only for this BIND action.
        bound = ctx.bindService(new Intent("bellator.tablet.UsbEngine.BIND").setClass(ctx,
                UsbEngine.class), serviceConnection, Context.BIND_AUTO_CREATE);
        refreshDeviceList();
    }
}
