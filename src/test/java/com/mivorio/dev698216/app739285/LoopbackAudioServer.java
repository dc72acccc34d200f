/*
 * Serves fixed responses over HTTP on the loopback interface so download tests fetch through a
 * real socket. The constructor fills the audio bytes, registers three paths on the JDK HttpServer
 * with a cached thread pool and starts it, and url builds addresses on the port the system chose.
 * Each handler records the request's Accept header and writes its body; the slow path stalls
 * halfway on the release latch until a test or stop counts it down.
 */
package com.mivorio.dev698216.app739285;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on 127.0.0.1 (ephemeral port) for the download tests: /song.mp3 is audio,
 * /page.html is text/html, /slow.mp3 sends half its audio and waits for release before the rest;
 * any other path is 404.
 */
final class LoopbackAudioServer
{
    /**
     * Each byte is its index cast to byte, so the pattern repeats every 256 bytes and a test can
     * check the offsets of what arrived.
     */
    final byte[] audio = new byte[3000];
    /**
     * A single countdown frees every slow response waiting now, and later slow requests no longer
     * wait at all.
     */
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Volatile because handlers write it on pool threads while tests read it on their own thread.
     */
    volatile String lastAccept;
    private final HttpServer server;

    LoopbackAudioServer() throws IOException
    {
        for (int i = 0; i < audio.length; i++)
        {
            audio[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", exchange -> send(exchange, "audio/mpeg", audio, false));
        server.createContext("/slow.mp3", exchange -> send(exchange, "audio/mpeg", audio, true));
        server.createContext("/page.html", exchange -> send(exchange, "text/html; charset=utf-8", "<html></html>".getBytes(), false));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop()
    {
        // Frees any stalled slow handler first, so its pool thread is not left blocked for up to
        // 20 seconds after the server stops.
        release.countDown();
        server.stop(0);
    }

    private void send(HttpExchange exchange, String type, byte[] body, boolean slow) throws IOException
    {
        lastAccept = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type", type);
        // The full length is announced before any body bytes, so a client knows the total size
        // even while the slow response stalls.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            // For the 3000-byte audio the slow path sends 1500 bytes, waits, then 1500; otherwise
            // half is the whole length and the second write is empty.
            int half = slow ? body.length / 2 : body.length;
            out.write(body, 0, half);
            // Flushing pushes the first half to the client before the handler blocks.
            out.flush();
            if (slow)
            {
                // The wait is capped at 20 seconds and its result ignored, so after a timeout the
                // rest is still sent.
                release.await(20, TimeUnit.SECONDS);
            }
            out.write(body, half, body.length - half);
        }
        catch (InterruptedException e)
        {
            // Keeps the interrupt flag set; the second half is not written, and try-with-resources
            // still closes the stream.
            Thread.currentThread().interrupt();
        }
    }
}
