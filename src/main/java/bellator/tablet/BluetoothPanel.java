/*
 * Lists bonded Bluetooth devices as preferences and lets the user start a tunnel to one through
 * BluetoothEngine. A click first asks for VPN consent when needed, then sends CONNECT with the
 * device and a UUID chosen by the disguise checkbox. While resumed, the panel binds to the engine
 * and registers a listener; its events are moved onto the main thread and shown as per-device
 * summaries and failure alerts. Adapter broadcasts rebuild the list or refresh device names.
 */
package bellator.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

public final class BluetoothPanel extends PreferenceFragment {
	/**
	 * Used when disguise is unchecked; the standard serial port UUID is used when it is checked.
	 */
	private static final ParcelUuid serviceUuid = ParcelUuid
			.fromString("ECF54791-1658-403B-B022-2B202C50C8FA");
	private static final ParcelUuid serialPortUuid = ParcelUuid
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothAdapter adapter;
	private PreferenceCategory settingsCategory;
	private CheckBoxPreference disguisePref;
	private PreferenceCategory devicesCategory;
	private boolean serviceBound;
	/**
	 * The device waiting for VPN consent; it is connected once the consent activity returns OK.
	 */
	private BluetoothDevicePreference pendingDevice;
	/**
	 * Address of the device whose last state was positive, kept so its summary can be cleared when
	 * events move to another device.
	 */
	private String connectedAddress;
	private TextView emptyView;
	private PumpEngine service;

	private BluetoothDevicePreference findDevicePreference(String address) {
		// Scans backwards and assumes every child of the devices category is a
		// BluetoothDevicePreference; returns null when no address matches, including for a null
		// address.
		for (int i = devicesCategory.getPreferenceCount(); i > 0;) {
			final BluetoothDevicePreference preference = (BluetoothDevicePreference) devicesCategory
					.getPreference(--i);
			if (preference.getDevice().getAddress().equals(address))
				return preference;
		}
		return null;
	}

	private void refreshDeviceList() {
		final PreferenceScreen screen = getPreferenceScreen();
		// Everything is removed first so that with no bonded devices the list is empty and the
		// empty view shows the message.
		screen.removeAll();
		devicesCategory.removeAll();

		if (adapter != null) {
			final Set<BluetoothDevice> devices = adapter.getBondedDevices();
			if (devices.isEmpty()) {
				final int message = adapter.isEnabled() ? R.string.no_bluetooth_devices
						: R.string.enable_bluetooth;
				if (emptyView != null)
					emptyView.setText(message);
			} else {
				final Activity activity = getActivity();
				for (BluetoothDevice device : devices) {
					final BluetoothDevicePreference preference = new BluetoothDevicePreference(
							activity, device);
					devicesCategory.addPreference(preference);
				}
				// The categories are added back only when there are devices to show.
				screen.addPreference(settingsCategory);
				screen.addPreference(devicesCategory);
			}
		} else if (emptyView != null)
			emptyView.setText(R.string.no_bluetooth_support);
	}

	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				final int state = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.STATE_OFF);
				// Only the final ON and OFF states rebuild the list; the turning states are
				// ignored, and a missing extra counts as OFF.
				if (state == BluetoothAdapter.STATE_ON
						|| state == BluetoothAdapter.STATE_OFF)
					refreshDeviceList();
			} else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
				final BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				final BluetoothDevicePreference preference = findDevicePreference(device
						.getAddress());
				if (preference != null)
					preference.updateTitle();
			}
		}
	};

	private void connect(BluetoothDevicePreference preference) {
		final Context context = getActivity();
		final boolean isDisguising = disguisePref.isChecked();
		final ParcelUuid uuid = isDisguising ? serialPortUuid : serviceUuid;
		context.startService(new Intent(
				"bellator.tablet.BluetoothEngine.CONNECT").setClass(context,
				BluetoothEngine.class).putExtra("device",
				preference.getDevice()).putExtra("uuid",
				uuid));
	}

	private void onPumpState(String address, int state) {
		// When the event is for a different device, the status line of the previous device is
		// cleared.
		if (connectedAddress != null && !connectedAddress.equals(address)) {
			final BluetoothDevicePreference lastDevicePreference = findDevicePreference(connectedAddress);
			if (lastDevicePreference != null)
				lastDevicePreference.setSummary(null);
		}

		// Example: (addr, 5) keeps addr as connected and shows running; a later (null, 0) clears
		// connectedAddress and addr's summary, finds no preference for null, and returns.
		connectedAddress = state > 0 ? address : null;

		final BluetoothDevicePreference devicePreference = findDevicePreference(address);
		if (devicePreference == null)
			return;

		final int summaryId;
		switch (state) {
		// States other than 1 to 6, including idle and the failure codes, leave no summary.
		default:
			summaryId = 0;
			break;
		case 2:
			summaryId = R.string.bluetooth_connecting;
			break;
		case 5:
			summaryId = R.string.bluetooth_running;
			break;
		case 1:
			summaryId = R.string.bluetooth_searching;
			break;
		case 3:
			summaryId = R.string.bluetooth_connecting2;
			break;
		case 4:
			summaryId = R.string.bluetooth_configuring;
			break;
		case 6:
			summaryId = R.string.bluetooth_closing;
			break;
		}
		if (summaryId == 0)
			devicePreference.setSummary(null);
		else
			devicePreference.setSummary(summaryId);

		final int alertMessage;
		switch (state) {
		// Only the failure codes -1 to -5 raise an alert; the engine sends -4 when pump creation
		// fails and -5 when the native library fails to load.
		default:
			return;
		case -3:
			alertMessage = R.string.bluetooth_failed_on_service_lookup;
			break;
		case -1:
			alertMessage = R.string.bluetooth_failed_on_tunnel_open;
			break;
		case -2:
			alertMessage = R.string.bluetooth_failed_on_socket_connect;
			break;
		case -4:
			alertMessage = R.string.bluetooth_failed_on_socket_open;
			break;
		case -5:
			alertMessage = R.string.failed_on_jni_load;
			break;
		}
		new AlertDialog.Builder(getActivity()).setMessage(alertMessage).show();
	}

	private final PumpListener.Stub callback = new PumpListener.Stub() {
		@Override
		public void onPumpEvent(String address, int state) {
			// Runs on a binder thread, so the state (arg1) and the address (obj) are posted to the
			// main handler before any preference is touched.
			handler.sendMessage(Message.obtain(handler, 1, state, 0, address));
		}
	};

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			BluetoothPanel.this.service = PumpEngine.Stub.asInterface(service);
			try {
				// Registering makes the engine broadcast its current state, which fills in the
				// summaries.
				BluetoothPanel.this.service.addListener(callback);
			} catch (RemoteException e) {
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	private final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			default:
				return false;
			case 1:
				onPumpState((String) msg.obj, msg.arg1);
				return true;
			}
		}
	});

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Hooks the fragment's empty view to its list so the messages from refreshDeviceList show
		// when no devices are listed.
		final View listView = getView().findViewById(android.R.id.list);
		if (listView instanceof ListView) {
			final View emptyView = getView().findViewById(android.R.id.empty);
			if (emptyView instanceof TextView) {
				this.emptyView = (TextView) emptyView;
				((ListView) listView).setEmptyView(emptyView);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the VPN consent activity started on click; the pending device is
		// dropped whether or not consent was given.
		if (requestCode == 1 && pendingDevice != null) {
			if (resultCode == Activity.RESULT_OK)
				connect(pendingDevice);
			pendingDevice = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.bluetooth_panel);
		this.settingsCategory = (PreferenceCategory) findPreference("settings");
		this.disguisePref = (CheckBoxPreference) findPreference("disguise");
		this.devicesCategory = (PreferenceCategory) findPreference("devices");
		this.adapter = BluetoothAdapter.getDefaultAdapter();
		// The receiver is registered only when there is an adapter, matching the condition
		// onDestroy uses to unregister it.
		if (this.adapter != null) {
			final IntentFilter settingsFilter = new IntentFilter();
			settingsFilter
					.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			settingsFilter
					.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
			getActivity().registerReceiver(stateReceiver, settingsFilter);
		}
	}

	@Override
	public void onDestroy() {
		if (adapter != null)
			getActivity().unregisterReceiver(stateReceiver);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Listener removal and unbinding mirror onResume, so no events arrive while the panel is
		// paused.
		if (service != null)
			try {
				service.removeListener(callback);
			} catch (RemoteException e) {
			} finally {
				service = null;
			}
		if (serviceBound) {
			getActivity().unbindService(connection);
			serviceBound = false;
		}
		super.onPause();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen screen,
			Preference preference) {
		if (!(preference instanceof BluetoothDevicePreference))
			return super.onPreferenceTreeClick(screen, preference);

		final BluetoothDevicePreference devicePreference = (BluetoothDevicePreference) preference;
		// Clicking the connected device does not reconnect; it only sends the engine's poll, which
		// clears a pump that has finished.
		if (devicePreference.getDevice().getAddress().equals(connectedAddress)) {
			if (service != null)
				try {
					service.isRunning();
				} catch (RemoteException e) {
				}
		} else {
			// prepare returns null once VPN rights have been granted; otherwise its consent
			// activity runs first and the connect waits for the result.
			final Intent request = VpnService.prepare(getActivity());
			if (request != null) {
				pendingDevice = devicePreference;
				startActivityForResult(request, 1);
				return true;
			}
			connect(devicePreference);
		}

		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		final Context context = getActivity();
		// BIND_AUTO_CREATE creates the engine if needed; the bound flag is kept so onPause unbinds
		// only when the bind succeeded.
		serviceBound = context.bindService(new Intent(
				"bellator.tablet.BluetoothEngine.BIND").setClass(context,
				BluetoothEngine.class), connection, Context.BIND_AUTO_CREATE);
		refreshDeviceList();
	}
}
