/*
 * Each test bonds one named phone, shows the Bluetooth panel bound to a BluetoothEngine, taps the
 * listed phone and runs the engine's CONNECT start by hand. Progress is read from the entry's
 * summary: searching, running, and null again once the tunnel ends. Packets go in at the VPN
 * tunnel's far end and come out of the SppPhone, and back the other way, while the phone varies
 * how its bytes are split across writes. The failure tests close the socket or send bad bytes and
 * check for an alert or a cleared summary.
 */
package bellator.tablet;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.ParcelUuid;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import bellator.stubs.ShadowVpnServiceBuilder;
import bellator.stubs.SocketPair;
import bellator.stubs.SppPhone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import static bellator.tablet.PanelHost.alerts;
import static bellator.tablet.PanelHost.app;
import static bellator.tablet.PanelHost.await;
import static bellator.tablet.PanelHost.shows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tap on a bonded phone through BluetoothEngine and SppPump to the stand-in phone. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTunnelTest {
	/**
	 * The service UUID the socket is created for; the tests also put it in the device's cached
	 * UUIDs or in a UUID broadcast.
	 */
	private static final UUID SERVICE = UUID.fromString("ECF54791-1658-403B-B022-2B202C50C8FA");
	/**
	 * PanelHost.show puts the created engine in element 0.
	 */
	private final Service[] engine = new Service[1];
	private BluetoothDevice device;
	private BluetoothSocket socket;
	private PreferenceFragment panel;
	private Preference listed;

	@Before
	public void bondPhone() throws IOException {
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("Phone");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		// Created before the panel so that each test can hand it to an SppPhone, or close it,
		// before the engine connects.
		socket = device.createRfcommSocketToServiceRecord(SERVICE);
		// A null prepare result stands for VPN permission already granted, so the engine can build
		// the tunnel without asking.
		ShadowVpnService.setPrepareResult(null);
		panel = (PreferenceFragment) PanelHost.show(BluetoothPanel.class, BluetoothEngine.class,
				engine);
		listed = ((PreferenceGroup) panel.findPreference("devices")).getPreference(0);
	}

	private void tapAndConnect() {
		PanelHost.tap(panel, listed);
		// Robolectric only records service starts, so the CONNECT intent the tap produced is
		// picked from the recorded starts and delivered to the engine directly.
		engine[0].onStartCommand(PanelHost.started("bellator.tablet.BluetoothEngine.CONNECT"), 0, 1);
	}

	@Test
	public void carriesPacketsBothWaysUntilThePhoneHangsUp() throws Exception {
		// The UUID is cached on the device, so the engine can connect without waiting for a
		// service lookup.
		shadowOf(device).setUuids(new ParcelUuid[] { new ParcelUuid(SERVICE) });
		final SppPhone phone = new SppPhone(socket);
		tapAndConnect();
		await(() -> shows(listed, R.string.bluetooth_running));
		assertTrue(ShadowVpnServiceBuilder.settings.contains("address 192.168.117.0/31"));

		// farEnd is the other end of the tunnel's socket pair; a write there acts as a packet
		// entering the VPN.
		final int tunnel = ShadowVpnServiceBuilder.farEnd();
		final byte[] outbound = "an IP packet from the tablet".getBytes();
		SocketPair.send(tunnel, outbound, outbound.length);
		assertArrayEquals(outbound, phone.receive(5000));
		assertEquals(2, phone.frames());

		// One frame split over two writes, then two frames in one write.
		final byte[] inbound = "an IP packet from the phone".getBytes();
		final byte[] buf = new byte[1500];
		// The frame's bytes arrive in three writes. The tunnel must still get exactly one packet
		// of the payload's length, so the pump has to hold partial frames until they are complete.
		phone.sendRaw(new byte[] { 0x51, (byte) 0xB3, 0 });
		phone.sendRaw(new byte[] { (byte) inbound.length });
		phone.sendRaw(inbound);
		assertEquals(inbound.length, SocketPair.receive(tunnel, buf, 5000));
		assertArrayEquals(inbound, Arrays.copyOf(buf, inbound.length));
		// Two frames in a single write must come out as two separate packets, of 2 and 1 bytes.
		phone.send(new byte[] { 1, 2 }, new byte[] { 3 });
		assertEquals(2, SocketPair.receive(tunnel, buf, 5000));
		assertEquals(1, SocketPair.receive(tunnel, buf, 5000));
		// A full-size frame that starts just past offset 1496 of the pump's buffer.
		phone.send(new byte[1493], new byte[1500]);
		// Each of the two frames must still come out as one packet with its own length.
		assertEquals(1493, SocketPair.receive(tunnel, buf, 5000));
		assertEquals(1500, SocketPair.receive(tunnel, buf, 5000));

		// Once the phone closes, the engine clears the summary and closes the tunnel, so a read at
		// the far end returns -1.
		phone.hangUp();
		await(() -> listed.getSummary() == null);
		assertEquals(-1, SocketPair.receive(tunnel, buf, 5000));
	}

	@Test
	public void badDataFromThePhoneClosesTheTunnel() throws Exception {
		final SppPhone phone = new SppPhone(socket);
		tapAndConnect();
		await(() -> shows(listed, R.string.bluetooth_running));
		// The pump rejects these bytes, so the tunnel closes just as it does on hang-up.
		phone.sendRaw(new byte[] { 0x51, 0x00, 0, 1, 9 });
		await(() -> listed.getSummary() == null);
		assertEquals(-1, SocketPair.receive(ShadowVpnServiceBuilder.farEnd(), new byte[1500], 5000));
	}

	@Test
	public void waitsForTheServiceLookupWhenTheUuidIsNotCached() throws Exception {
		// The UUID is not cached and the lookup is accepted, so the engine shows searching until
		// the ACTION_UUID broadcast below brings the service UUID.
		shadowOf(device).setFetchUuidsWithSdpResult(true);
		final SppPhone phone = new SppPhone(socket);
		tapAndConnect();
		await(() -> shows(listed, R.string.bluetooth_searching));
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID).putExtra(
				BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_UUID,
				new ParcelUuid[] { new ParcelUuid(SERVICE) }));
		await(() -> shows(listed, R.string.bluetooth_running));
		phone.hangUp();
		await(() -> listed.getSummary() == null);
	}

	@Test
	public void aRefusedConnectionIsReported() throws Exception {
		// Robolectric's socket fails its connect once closed.
		socket.close();
		// The connect fails, an alert names the failure, and the entry is left without a summary.
		tapAndConnect();
		await(() -> alerts(R.string.bluetooth_failed_on_socket_connect));
		assertEquals(null, listed.getSummary());
	}
}
