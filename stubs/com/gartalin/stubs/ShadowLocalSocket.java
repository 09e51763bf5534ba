// Stand-in for the vendor video player's end of its reserved local socket ("wmtplayer"). The player is a host this
// machine lacks, and under Robolectric LocalSocket cannot connect ("socket not created"). With this shadow a
// LocalSocket connects to an in-memory peer: listen(name) opens the player's end, send(name, msg) writes the
// player's messages to the connected client. Enable with @Config(shadows = ShadowLocalSocket.class).
package com.gartalin.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.HashMap;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {

    // listening names -> the pipe to their connected client (null until one connects)
    private static final HashMap<String, PipedOutputStream> sPeers = new HashMap<String, PipedOutputStream>();

    private PipedInputStream mIn;

    /** Opens the player's end of the socket called name. */
    public static synchronized void listen(String name) {
        sPeers.put(name, null);
    }

    /** Waits up to timeoutMs for a client of name, then writes msg to it. */
    public static void send(String name, String msg, long timeoutMs) throws IOException, InterruptedException {
        PipedOutputStream out;
        synchronized (ShadowLocalSocket.class) {
            long end = System.currentTimeMillis() + timeoutMs;
            while ((out = sPeers.get(name)) == null && System.currentTimeMillis() < end) {
                ShadowLocalSocket.class.wait(50);
            }
        }
        if (out == null) {
            throw new IOException("no client on " + name);
        }
        out.write(msg.getBytes());
        out.flush();
    }

    @Resetter
    public static synchronized void reset() {
        sPeers.clear();
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        synchronized (ShadowLocalSocket.class) {
            if (!sPeers.containsKey(endpoint.getName())) {
                throw new IOException("Connection refused");
            }
            PipedOutputStream out = new PipedOutputStream();
            mIn = new PipedInputStream(out, 512);
            sPeers.put(endpoint.getName(), out);
            ShadowLocalSocket.class.notifyAll();
        }
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (mIn == null) {
            throw new IOException("socket not created");
        }
        return mIn;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (mIn == null) {
            throw new IOException("socket not created");
        }
        // the player reads nothing from its clients
        return OutputStream.nullOutputStream();
    }

    @Implementation
    protected void close() throws IOException {
        if (mIn != null) {
            mIn.close();
        }
    }
}
