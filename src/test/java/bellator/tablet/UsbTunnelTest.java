/*
 * Exercises the USB panel and UsbEngine against an AdbPhone reached through
 * ShadowAdbDeviceConnection. Each test registers devices with the UsbManager shadow, shows the
 * panel, then taps a device, fires the engine's permission PendingIntent as a grant, and runs the
 * resulting CONNECT start. The tests check that packets cross both ways, that the key approved on
 * the first connect is reused later, and that a refused claim, a refused stream and unusable
 * interfaces each raise their own alert. The last test covers the empty list and its refresh on
 * resume.
 */
package bellator.tablet;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import bellator.stubs.AdbPhone;
import bellator.stubs.ShadowAdbDeviceConnection;
import bellator.stubs.ShadowVpnServiceBuilder;
import bellator.stubs.SocketPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Arrays;

import static bellator.tablet.PanelHost.alerts;
import static bellator.tablet.PanelHost.app;
import static bellator.tablet.PanelHost.await;
import static bellator.tablet.PanelHost.shows;
import static bellator.tablet.PanelHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tap on an attached phone through UsbEngine and AdbPump's ADB session to the stand-in phone. */
@RunWith(RobolectricTestRunner.class)
public class UsbTunnelTest {
	/**
	 * Used both to look up the engine's PendingIntent and to pick its start from the recorded
	 * starts.
	 */
	private static final String CONNECT = "bellator.tablet.UsbEngine.CONNECT";
	private final Service[] engine = new Service[1];
	/**
	 * One phone per test, so keys it approves stay for later connects in the same test.
	 */
	private final AdbPhone phone = new AdbPhone();
	private PreferenceFragment panel;

	/**
	 * Builds a device with one configuration holding one interface of the given class and
	 * endpoints, and registers it as attached.
	 */
	private static UsbDevice device(String name, int interfaceClass, UsbEndpoint... endpoints) {
		final UsbInterface adb = new UsbInterface(0, 0, "ADB", interfaceClass, 66, 1);
		adb.setEndpoints(endpoints);
		final UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
		configuration.setInterfaces(new UsbInterface[] { adb });
		final UsbDevice device = new UsbDevice.Builder(name, 0x18d1, 0x4ee7, 0, 0, 0, null, null,
				"1.0", new UsbConfiguration[] { configuration }, null, false, false, false, false,
				false).build(new IUsbSerialReader.Default());
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(
				device, true);
		return device;
	}

	/**
	 * A usable phone: interface class 255 with two 512-byte bulk endpoints, one each way.
	 */
	private static UsbDevice phoneDevice() {
		return device("/dev/bus/usb/001/002", 255, new UsbEndpoint(0x81, 2, 512, 0),
				new UsbEndpoint(0x01, 2, 512, 0));
	}

	private void show() {
		ShadowVpnService.setPrepareResult(null);
		// The static field hands this phone to the device connections the engine opens.
		ShadowAdbDeviceConnection.phone = phone;
		panel = (PreferenceFragment) PanelHost.show(UsbPanel.class, UsbEngine.class, engine);
	}

	/**
	 * Finds the entry by comparing its title with the device name, the title UsbDevicePreference
	 * sets.
	 */
	private Preference listed(UsbDevice device) {
		for (int i = 0; i < panel.getPreferenceScreen().getPreferenceCount(); i++)
			if (panel.getPreferenceScreen().getPreference(i).getTitle().equals(device.getDeviceName()))
				return panel.getPreferenceScreen().getPreference(i);
		throw new AssertionError(device.getDeviceName() + " is not listed");
	}

	/** Taps the device and grants the USB permission, whose PendingIntent starts the engine. */
	private Preference connect(UsbDevice device) throws Exception {
		final Preference listed = listed(device);
		PanelHost.tap(panel, listed);
		// FLAG_NO_CREATE returns only the PendingIntent the engine made for its permission
		// request, so a missing request fails the test here. Sending it with these extras acts as
		// the system granting permission.
		PendingIntent.getService(app, 0, new Intent(CONNECT).setClass(app, UsbEngine.class),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT).send(app, 0, new Intent()
				.putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		engine[0].onStartCommand(PanelHost.started(CONNECT), 0, 1);
		return listed;
	}

	@Test
	public void carriesPacketsBothWaysAndStopsOnATap() throws Exception {
		final UsbDevice device = phoneDevice();
		show();
		// A refused claim is reported and leaves the engine free for the next try.
		ShadowAdbDeviceConnection.claimRefused = true;
		final Preference listed = connect(device);
		await(() -> alerts(R.string.usb_failed_on_device_open));
		connect(device);
		await(() -> shows(listed, R.string.usb_running));
		// On the first connect the phone knows no key, so the signature fails, the tablet offers
		// its public key, and the approved key is stored.
		assertEquals(1, phone.acceptedKeys.size());
		// The recorded VPN settings must include a dns line.
		assertTrue(ShadowVpnServiceBuilder.settings.contains("dns 192.168.117.1"));

		final int tunnel = ShadowVpnServiceBuilder.farEnd();
		final byte[] outbound = "an IP packet from the tablet".getBytes();
		SocketPair.send(tunnel, outbound, outbound.length);
		assertArrayEquals(outbound, phone.receive(5000));
		final byte[] inbound = "an IP packet from the phone".getBytes(), buf = new byte[1500];
		phone.send(inbound);
		assertEquals(inbound.length, SocketPair.receive(tunnel, buf, 5000));
		assertArrayEquals(inbound, Arrays.copyOf(buf, inbound.length));

		// Tapping a running entry stops the tunnel.
		PanelHost.tap(panel, listed);
		await(() -> listed.getSummary() == null);

		// The key is kept: the phone takes the signature this time.
		connect(device);
		await(() -> shows(listed, R.string.usb_running));
		// Exactly one signature was accepted and no new key was added, so the tablet signed with
		// the same pair as before.
		assertEquals(1, phone.signaturesAccepted);
		assertEquals(1, phone.acceptedKeys.size());
		phone.hangUp();
		await(() -> listed.getSummary() == null);
	}

	@Test
	public void aRefusedStreamIsReported() throws Exception {
		// The phone answers the stream's OPEN with CLSE.
		phone.acceptStream = false;
		final UsbDevice device = phoneDevice();
		show();
		connect(device);
		await(() -> alerts(R.string.usb_failed_on_tunnel_open));
	}

	@Test
	public void devicesWithoutAUsableAdbInterfaceAreReported() throws Exception {
		// Class 8 is not accepted by the probe; the next two have the right class but fail the
		// verify step, one with a third endpoint and one with a 500-byte packet size.
		final UsbDevice noAdb = device("/dev/bus/usb/001/003", 8,
				new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x01, 2, 512, 0));
		final UsbDevice thirdEndpoint = device("/dev/bus/usb/001/004", 255,
				new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x01, 2, 512, 0),
				new UsbEndpoint(0x82, 2, 512, 0));
		final UsbDevice badPacketSize = device("/dev/bus/usb/001/005", 255,
				new UsbEndpoint(0x81, 2, 500, 0), new UsbEndpoint(0x01, 2, 512, 0));
		show();
		connect(noAdb);
		await(() -> alerts(R.string.usb_failed_on_probe));
		connect(thirdEndpoint);
		await(() -> alerts(R.string.usb_failed_on_verify));
		// The same alert again: forget the first, so only a new one counts.
		ShadowAlertDialog.reset();
		connect(badPacketSize);
		await(() -> alerts(R.string.usb_failed_on_verify));
	}

	@Test
	public void listsAttachedDevicesOrSaysThereAreNone() {
		// No device is registered yet, so the panel shows its no-devices text.
		show();
		final TextView empty = panel.getView().findViewById(android.R.id.empty);
		assertEquals(text(R.string.no_usb_devices), empty.getText().toString());
		final UsbDevice device = phoneDevice();
		// No attach broadcast is sent, so the test calls onResume directly to make the panel
		// re-read the attached devices.
		panel.onResume();
		assertEquals(device.getDeviceName(), listed(device).getTitle());
	}
}
