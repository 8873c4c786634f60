/*
 * Carries a VPN tunnel over one Bluetooth RFCOMM socket. The constructor picks whether to wait for
 * an SDP lookup. run() waits for that lookup, connects, builds the VPN interface, then pumps
 * socket-to-tunnel bytes on its own thread and tunnel-to-socket bytes on a second thread, using
 * the native drain and refill. The state field is guarded by the object's lock and shared by both
 * threads, stop() and onUuidsFetched(). closeResources() may run several times and is what
 * unblocks the pump threads.
 */
package bellator.tablet;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.net.VpnService;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.ParcelUuid;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

final class SppPump extends BluetoothEngine.BluetoothPump {
    private static final int STATE_CLOSING = 6;

    private final BluetoothSocket socket;
    private int state;
    private ParcelFileDescriptor tunnelFd;

    SppPump(Handler handler, VpnService.Builder builder, BluetoothDevice device, UUID uuid)
            throws IOException {
        super(handler, builder, device, uuid);
        socket = device.createRfcommSocketToServiceRecord(uuid);
        // 1 waits for the SDP lookup of the service UUID, 2 goes on directly
        // If the cached UUIDs already list the UUID, or the SDP fetch cannot be started, the
        // pump goes straight to connecting instead of waiting for a result that may never come.
        if (hasUuid(device.getUuids(), uuid)) {
            state = 2;
        } else if (device.fetchUuidsWithSdp()) {
            state = 1;
        } else {
            state = 2;
        }
    }

    /**
     * Changes state only from 1 to 6, so a state of 0 or below is final here, and from 6 only 0 is
     * taken. A repeat of the current value is dropped without calling notifyStateChanged, so both
     * pump threads calling setState(6) report once.
     */
    private synchronized void setState(int nextState) {
        switch (state) {
            case STATE_CLOSING:
                // while closing, only the final idle state is accepted
                if (nextState != 0) {
                    break;
                }
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                if (state != nextState) {
                    state = nextState;
                    notifyStateChanged();
                    break;
                }
        }
    }

    /**
     * Closing the socket makes blocked socket reads and writes end with an IOException. Clearing
     * tunnelFd makes a second call skip the descriptor and makes the pump methods return early.
     */
    private synchronized void closeResources() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        if (tunnelFd != null) {
            try {
                tunnelFd.close();
            } catch (IOException ignored) {
            } finally {
                tunnelFd = null;
            }
        }
    }

    private static boolean hasUuid(Parcelable[] uuids, UUID needle) {
        if (uuids != null) {
            for (Parcelable uuid : uuids) {
                if (uuid instanceof ParcelUuid
                        && needle.equals(((ParcelUuid) uuid).getUuid())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Acts only for this device while state 1 is pending. notify() wakes awaitConnectable, which
     * sees the new state after this lock is released. State 3 (UUID not listed) still lets the
     * connect go ahead.
     */
    @Override
    synchronized void onUuidsFetched(BluetoothDevice device, Parcelable[] uuids) {
        if (this.device.equals(device) && state == 1) {
            notify();
            state = hasUuid(uuids, uuid) ? 2 : 3;
            notifyStateChanged();
        }
    }

    /**
     * Returns true only for state 0 or below, meaning the pump has already finished. Otherwise it
     * sets 6, closes resources to break blocking I/O and returns false, leaving the move to 0 to
     * run(). From state 1 the waiting thread is woken too.
     */
    @Override
    synchronized boolean stop() {
        switch (state) {
            case 1:
                notify();
            case 2:
            case 3:
            case 4:
            case 5:
                state = STATE_CLOSING;
                notifyStateChanged();
            case STATE_CLOSING:
                closeResources();
                return false;
            default:
                return true;
        }
    }

    @Override
    synchronized int getState() {
        return state;
    }

    /**
     * Parks while the SDP lookup is pending and retries after an interrupt. It returns true for 2
     * or 3 and false otherwise, for example 6 after stop().
     */
    private synchronized boolean awaitConnectable() {
        while (true) {
            switch (state) {
                case 1:
                    try {
                        wait();
                    } catch (InterruptedException ignored) {
                    }
                    break;
                case 2:
                case 3:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * If stop() set 6 during the blocking connect, the following 4 or -2 is ignored by setState.
     */
    private boolean connectSocket() {
        try {
            socket.connect();
        } catch (IOException e) {
            setState(-2);
            return false;
        }
        setState(4);
        return true;
    }

    private boolean establishTunnel() {
        try {
            ParcelFileDescriptor fd = this.builder.addAddress("192.168.117.0", 31).addRoute("0.0.0.0", 0).addDnsServer("8.8.8.8").addDnsServer("8.8.4.4").addDnsServer("192.168.117.1").setMtu(1500).establish();
            // Stored under the lock so a concurrent closeResources() can close it.
            synchronized (this) {
                this.tunnelFd = fd;
                if (this.state <= 0) return false;
            }
            // establish() gives null when the VPN is not prepared.
            if (fd == null) {
                setState(-1);
                return false;
            }
        } catch (RuntimeException ignored) {
            // Any runtime exception from building or establishing the interface also records -1.
            setState(-1);
            return false;
        }
        setState(5);
        return true;
    }

    /**
     * Runs on the extra thread. Whichever direction ends first moves the state to 6. A descriptor
     * already closed makes getFd() throw IllegalStateException, which is caught here.
     */
    private void writeToSocket() {
        try {
            int fd;
            synchronized (this) {
                if (tunnelFd == null) {
                    return;
                }
                fd = tunnelFd.getFd();
            }
            pumpOutbound(socket.getOutputStream(), fd);
        } catch (IllegalStateException | IOException ignored) {
        } finally {
            setState(STATE_CLOSING);
        }
    }

    private void readFromSocket() {
        try {
            int fd;
            synchronized (this) {
                if (tunnelFd == null) {
                    return;
                }
                fd = tunnelFd.getFd();
            }
            pumpInbound(socket.getInputStream(), fd);
        } catch (IllegalStateException | IOException ignored) {
        } finally {
            setState(STATE_CLOSING);
        }
    }

    /**
     * Bytes between srcOffset and dstOffset are not yet consumed. Later reads append after them
     * without moving them.
     */
    private static void pumpInbound(final InputStream src, int fd) throws IOException {
        byte[] buf = new byte[3000];
        // 3000 - (1500 + 4) = 1496: a read stops at this point, which leaves room for a whole
        // frame of a 4-byte header and a 1500-byte packet starting before it.
        final int threshold = buf.length - (1500 + 4);
        int srcOffset = 0;
        int dstOffset = 0;
        int next = threshold;
        while (true) {
            final int len = src.read(buf, dstOffset, next - dstOffset);
            if (len < 0) return;
            dstOffset += len;
            // low 32 bits: offset consumed so far, high 32 bits: end of the next read
            long result = drain(fd, buf, srcOffset, dstOffset);
            srcOffset = (int) result;
            // Everything consumed, so the buffer restarts at offset 0.
            if (srcOffset == dstOffset) {
                srcOffset = 0;
                dstOffset = 0;
                next = threshold;
            } else if (srcOffset < 0) {
                return;
            } else {
                // Example: 1000 bytes read, drain returns offset 600 and end 1700, so the next
                // read may take 700 bytes. An end below 1496 is raised to 1496, and an end past
                // 3000 stops the pump.
                next = (int) (result >>> 32);
                if (next < threshold) {
                    next = threshold;
                } else if (next > buf.length) {
                    return;
                }
            }
        }
    }

    /**
     * The first write sends only the four header bytes set here. After that, each refill() fills
     * buf from the tunnel and returns how many bytes to send, and a negative count ends the loop.
     */
    private static void pumpOutbound(final OutputStream dst, int fd) throws IOException {
        byte[] buf = new byte[3000];
        buf[0] = (byte) 0x51;
        buf[1] = (byte) 0xB3;
        buf[2] = buf[3] = 0;
        int bufOff = 4;
        while (true) {
            dst.write(buf, 0, bufOff);
            bufOff = refill(fd, buf);
            if (bufOff < 0) return;
        }
    }

    private static native int refill(int tun, byte[] buf);

    private static native long drain(int tun, byte[] buf, int start, int end);

    @Override
    public void run() {
        try {
            if (!awaitConnectable() || !connectSocket() || !establishTunnel()) {
                return;
            }

            Thread outbound = new Thread(new Runnable() {
                @Override
                public void run() {
                    writeToSocket();
                }
            });
            outbound.start();
            readFromSocket();
            // Closing here unblocks the writer thread so the join can end.
            closeResources();
            try {
                outbound.join();
            } catch (InterruptedException ignored) {
            }
        } finally {
            // Runs on every exit. A running or closing state ends at 0, while a failure state such
            // as -2 stays.
            closeResources();
            setState(0);
        }
    }
}
