/*
 * Keeps one RFCOMM link to the other phone, opened by hosting or by connecting, and passes framed
 * JSON messages between that link and the listener. Every host, connect and loss calls close,
 * which bumps generation. Each background thread captures the generation it started under and
 * stops, or closes its socket, once that number changes, so stale threads leave a newer link
 * alone. While linked, a shared clock pings every five seconds and drops the link after twenty
 * seconds without any received frame. Writes go through a single-thread executor, and frames
 * carrying a "_transport" key are handled here instead of reaching the listener.
 */
package br.edu.rentavia.ecanastra;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Carries framed JSON messages over a single RFCOMM connection between two phones. */
public final class BluetoothLink {
    /** Fixed service id for the E!Canastra pairing protocol. */
    public static final UUID SERVICE = UUID.fromString("a1289c3d-40b1-4a84-a582-8f55a80dca19");
    private final BluetoothAdapter adapter;
    private final Listener listener;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
    private final Object outputLock = new Object();
    private volatile BluetoothServerSocket server;
    private volatile BluetoothSocket socket;
    private volatile String boundAddress;
    /**
     * Incremented by every close; a thread or queued send whose captured value differs from this
     * one treats its work as cancelled.
     */
    private volatile int generation = 0;
    /**
     * Time of the last frame read of any kind, pongs included, which is what keeps the heartbeat
     * from timing out.
     */
    private volatile long lastReceived;
    private volatile boolean linked = false;

    public interface Listener {
        void status(String state, String message);
        void connected(String otherAddress, String otherName);
        void message(String json);
    }

    public BluetoothLink(BluetoothAdapter adapter, Listener listener) {
        this.adapter = adapter;
        this.listener = listener;
        clock.scheduleAtFixedRate(() -> {
            if (!linked) { return; }
            // If the last frame came 21 seconds ago, 21000 > 20000, so the link is dropped instead
            // of pinged; the peer's pongs to earlier pings would have reset this time.
            if (System.currentTimeMillis() - lastReceived > 20000) {
                lost(generation, "A conexão não respondeu. A partida foi pausada.");
                return;
            }
            send("{\"_transport\":\"ping\"}");
        }, 5, 5, TimeUnit.SECONDS);
    }

    /**
     * When set, host closes connections from any other device address; null accepts any device.
     */
    public void bind(String address) { boundAddress = address; }

    public void host() {
        close();
        // Read after close so this thread belongs to the new generation.
        int link = this.generation;
        listener.status("waiting", "Sala aberta. No outro celular, escolha Entrar na partida.");
        new Thread(() -> {
            try {
                BluetoothServerSocket created = adapter.listenUsingRfcommWithServiceRecord("E!Canastra", SERVICE);
                // A close that ran while the server socket was being created makes this one stale.
                if (link != this.generation) { created.close(); return; }
                server = created;
                while (link == generation) {
                    BluetoothSocket accepted = created.accept();
                    if (boundAddress != null &&
                            !boundAddress.equals(accepted.getRemoteDevice().getAddress())) {
                        accepted.close(); continue;
                    }
                    if (link != generation) { accepted.close(); return; }
                    // Closing the server after the first accepted peer stops further incoming
                    // connections.
                    created.close(); server = null;
                    attach(accepted, link); return;
                }
            } catch (IOException | SecurityException ignored) {
                // When close shuts the server it also lands here, but generation has already moved
                // on, so no pause is reported.
                if (link == generation) { lost(link, "Não foi possível abrir a sala Bluetooth."); }
            }
        }, "ECanastra-accept").start();
    }

    public void connect(BluetoothDevice device) {
        close();
        int link = this.generation;
        listener.status("connecting", "Conectando. Confirme o pareamento nos dois celulares, se solicitado.");
        new Thread(() -> {
            try {
                adapter.cancelDiscovery();
                BluetoothSocket created = device.createRfcommSocketToServiceRecord(SERVICE);
                if (link != generation) { created.close(); return; }
                socket = created;
                // If connect is still pending after 25 seconds, lost runs close and reports the
                // timeout; whatever the pending connect does next finds a newer generation and
                // reports nothing more.
                ScheduledFuture<?> deadline = clock.schedule(() -> {
                    if (link == generation && !linked) {
                        lost(link, "A conexão demorou demais. Verifique se o colega criou a sala.");
                    }
                }, 25, TimeUnit.SECONDS);
                try { created.connect(); } finally { deadline.cancel(false); }
                if (link != generation) { created.close(); return; }
                attach(created, link);
            } catch (IOException | SecurityException ignored) {
                if (link == generation) {
                    lost(link, "Não foi possível conectar. Mantenha a sala aberta no outro celular e tente novamente.");
                }
            }
        }, "ECanastra-connect").start();
    }

    private void attach(BluetoothSocket opened, int link) throws IOException {
        // lastReceived is set before linked, so the clock never sees a new link with a stale time.
        socket = opened; lastReceived = System.currentTimeMillis(); linked = true;
        listener.connected(opened.getRemoteDevice().getAddress(), opened.getRemoteDevice().getName());
        InputStream input = opened.getInputStream();
        new Thread(() -> {
            try {
                // Each pass reads one whole frame; a bad length, invalid JSON or a closed stream
                // throws and ends the loop.
                while (link == generation) {
                    String packet = FrameCodec.read(input);
                    lastReceived = System.currentTimeMillis();
                    JSONObject json = new JSONObject(packet);
                    if (json.has("_transport")) {
                        if ("ping".equals(json.optString("_transport"))) {
                            // Pings are answered; pongs only refresh lastReceived above.
                            send("{\"_transport\":\"pong\"}");
                        }
                    } else { listener.message(packet); }
                }
            } catch (Exception ignored) {
                if (link == generation) {
                    lost(link, "Conexão interrompida. A partida foi pausada para reconectar.");
                }
            }
        }, "ECanastra-read").start();
    }

    public void send(String json) {
        // Captured at call time, so a message queued before a reconnect is dropped instead of
        // reaching the new link.
        int link = this.generation;
        writer.execute(() -> {
            BluetoothSocket active = socket;
            if (!linked || active == null || link != generation) { return; }
            try {
                synchronized (outputLock) {
                    FrameCodec.write(active.getOutputStream(), json);
                }
            } catch (IOException ignored) {
                if (link == generation) {
                    lost(link, "Não foi possível enviar a jogada. A partida foi pausada.");
                }
            }
        });
    }

    /**
     * Synchronized with close; the generation check lets only the first failure of a link close it
     * and report the pause.
     */
    private synchronized void lost(int link, String message) {
        if (link != generation) { return; }
        close(); listener.status("paused", message);
    }

    public synchronized void close() {
        // Bumping generation first marks the old link's threads and queued sends as stale before
        // its sockets are closed.
        generation++; linked = false;
        try { if (server != null) { server.close(); } } catch (IOException ignored) {}
        try { if (socket != null) { socket.close(); } } catch (IOException ignored) {}
        server = null; socket = null;
    }

    /**
     * Stops the heartbeat and the writer after the final close.
     */
    public void destroy() { close(); clock.shutdownNow(); writer.shutdownNow(); }
}
