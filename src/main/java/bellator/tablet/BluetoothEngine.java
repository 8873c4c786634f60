/*
 * Hosts at most one Bluetooth tunnel pump, run on its own worker thread, inside a VPN service.
 * Requests arrive as CONNECT start commands and as binder calls; the binder calls are posted to
 * the main-thread handler, so the pump, the thread and the listener list change on one thread.
 * Each state change goes to every registered listener as a device address and an integer state,
 * where 0 with a null address means idle and negative values mean failure. Bluetooth UUID
 * broadcasts are passed on to the running pump.
 */
package bellator.tablet;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.io.IOException;
import java.util.UUID;

public final class BluetoothEngine extends VpnService {
	/**
	 * Runs on the worker thread; subclasses report each state change through notifyStateChanged,
	 * which posts to the service handler so cleanup happens on the main thread.
	 */
	abstract static class BluetoothPump implements Runnable {
		protected final Handler handler;
		protected final Builder builder;
		protected final BluetoothDevice device;
		protected final UUID uuid;

		BluetoothDevice getDevice() {
			return device;
		}

		abstract int getState();

		abstract boolean stop();

		abstract void onUuidsFetched(BluetoothDevice device, Parcelable[] uuids);

		protected BluetoothPump(Handler handler, Builder builder,
				BluetoothDevice device, UUID uuid) {
			this.handler = handler;
			this.builder = builder;
			this.device = device;
			this.uuid = uuid;
		}

		protected void notifyStateChanged() {
			handler.sendMessage(Message.obtain(handler,
					MSG_PUMP_STATE_CHANGED, null));
		}
	}

	private static final int MSG_ADD_LISTENER = 1;
	private static final int MSG_CLEAR_FINISHED_PUMP = 2;
	private static final int MSG_PUMP_STATE_CHANGED = 3;
	private final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PUMP_STATE_CHANGED:
				handlePumpStateChanged();
				return true;
			case MSG_ADD_LISTENER:
				// When registration succeeds, the current state goes to every listener, so the new
				// one learns it at once.
				if (callbacks.register((PumpListener) msg.obj))
					broadcastCurrentState();
				return true;
			case MSG_CLEAR_FINISHED_PUMP:
				clearFinishedPump();
				return true;
			}
			return false;
		}
	});
	private final PumpEngine.Stub binder = new PumpEngine.Stub() {
		@Override
		public boolean isRunning() {
			// Returns whether the poll message was queued, not the state of any pump.
			return handler.sendMessage(Message.obtain(handler,
					MSG_CLEAR_FINISHED_PUMP, null));
		}

		@Override
		public boolean addListener(PumpListener listener) {
			return handler.sendMessage(Message.obtain(handler,
					MSG_ADD_LISTENER, listener));
		}

		@Override
		public boolean removeListener(PumpListener listener) {
			// Done directly on the binder thread, which RemoteCallbackList allows.
			return callbacks.unregister(listener);
		}
	};
	private final RemoteCallbackList<PumpListener> callbacks = new RemoteCallbackList<PumpListener>();
	private final BroadcastReceiver uuidReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_UUID.equals(intent.getAction()))
				if (pump != null)
					pump.onUuidsFetched(
							intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE),
							intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID));
		}
	};
	private BluetoothPump pump;
	private Thread thread;

	private void clearFinishedPump() {
		if (pump != null && pump.stop()) {
			pump = null;
			joinThread();
		}
	}

	private void broadcastState(BluetoothDevice device, int state) {
		final String address = device != null ? device.getAddress() : null;
		// Counts down from the item count; a listener whose process has died is skipped, and
		// finishBroadcast must follow beginBroadcast.
		for (int i = callbacks.beginBroadcast(); i > 0;)
			try {
				callbacks.getBroadcastItem(--i).onPumpEvent(address, state);
			} catch (RemoteException e) {
			}
		callbacks.finishBroadcast();
	}

	private void startPump(BluetoothDevice device, UUID uuid) {
		if (pump != null)
			return;

		try {
			// If the native library fails to load, this is reported as state -5 and no pump is
			// created.
			System.loadLibrary("bellator_pump");
		} catch (UnsatisfiedLinkError e) {
			broadcastState(device, -5);
			return;
		}

		try {
			pump = new SppPump(handler, new Builder(), device, uuid);
		} catch (IOException e) {
			// A pump that cannot be constructed is reported as -4.
			broadcastState(device, -4);
			return;
		}

		broadcastState(device, pump.getState());

		// Waits out any previous worker before starting the new one, so only one worker thread
		// runs at a time.
		joinThread();
		thread = new Thread(pump);
		thread.start();
	}

	private void handlePumpStateChanged() {
		if (pump != null) {
			final int localState = pump.getState();
			if (localState != 0)
				broadcastState(pump.getDevice(), localState);
			// A positive state means the pump is still active, so it is kept; zero or negative
			// drops it. Example: state -2 is broadcast for the device, the pump is cleared and the
			// worker joined, then idle (null, 0) follows.
			if (localState > 0)
				return;
			pump.stop();
			pump = null;
			joinThread();
		}
		broadcastState(null, 0);
	}

	private void joinThread() {
		if (thread != null)
			try {
				// Blocks the main thread until the worker returns; the reference is cleared even
				// if the wait is interrupted.
				thread.join();
			} catch (InterruptedException e) {
			} finally {
				thread = null;
			}
	}

	private void broadcastCurrentState() {
		BluetoothDevice device;
		int state;
		if (pump == null) {
			device = null;
			state = 0;
		} else {
			device = pump.getDevice();
			state = pump.getState();
		}
		broadcastState(device, state);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only the BIND action gets the engine binder; any other bind falls back to VpnService.
		if ("bellator.tablet.BluetoothEngine.BIND".equals(intent.getAction()))
			return binder;
		return super.onBind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_UUID);
		registerReceiver(uuidReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(uuidReceiver);
		if (pump != null) {
			pump.stop();
			pump = null;
		}
		joinThread();
		callbacks.kill();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& "bellator.tablet.BluetoothEngine.CONNECT".equals(intent
						.getAction())) {
			final BluetoothDevice device = intent.getParcelableExtra("device");
			final ParcelUuid uuid = intent.getParcelableExtra("uuid");
			if (device != null)
				startPump(device, uuid.getUuid());
		}
		// The service keeps running only while a pump exists, and START_NOT_STICKY keeps it from
		// being restarted without a new command.
		if (pump == null)
			stopSelf();
		return START_NOT_STICKY;
	}
}
