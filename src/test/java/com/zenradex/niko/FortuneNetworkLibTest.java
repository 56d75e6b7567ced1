/*
 * Runs a JDK HttpServer on a free loopback port and checks what FortuneNetworkLib posts and what
 * it reports to native: the reply body and its length, an error, or nothing after a cancel. The
 * synchronous call has reported by the time it returns; asynchronous results arrive on another
 * thread, so tests poll Engine.calls or use latches shared with the server's handler thread.
 */
package com.zenradex.niko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FortuneNetworkLibTest
{
    private HttpServer mServer;
    private String mUrl;
    /**
     * Written on the server's handler thread and read by the test thread, hence volatile.
     */
    private volatile String mContentType;
    /**
     * mArrived, mRelease and mAnswered let the cancel test hold /slow open: arrived once the
     * request is in, released by the test, answered after the body is written.
     */
    private final CountDownLatch mArrived = new CountDownLatch(1);
    private final CountDownLatch mRelease = new CountDownLatch(1);
    private final CountDownLatch mAnswered = new CountDownLatch(1);

    /**
     * "/echo" answers "got:" and the body; "/big" 12000 bytes with no length; "/slow" waits;
     * "/empty" answers 204 with no body.
     */
    @Before
    public void startServer() throws IOException
    {
        Engine.launch();
        Engine.clear();
        // Port 0 lets the system choose a free port, read back below into mUrl.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", (HttpExchange exchange) -> {
            mContentType = exchange.getRequestHeaders().getFirst("Content-Type");
            // Read before the path checks so every request body is consumed, even where the reply
            // replaces it.
            byte[] body = ("got:" + new String(exchange.getRequestBody().readAllBytes())).getBytes();
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/big"))
                body = new byte[12000];
            if (path.equals("/slow")) {
                mArrived.countDown();
                // The wait is bounded at 5 s so a missing release cannot hang the server thread.
                try { mRelease.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            }
            if (path.equals("/empty")) {
                // A length of -1 means no response body at all.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                return;
            }
            // A length of 0 makes the server send the body chunked, so the client learns no length
            // in advance.
            exchange.sendResponseHeaders(200, path.equals("/big") ? 0 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
            mAnswered.countDown();
        });
        mServer.start();
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void stopServer()
    {
        mServer.stop(0);
    }

    private static void awaitCalls(int count) throws InterruptedException
    {
        // Polls at most 100 times 50 ms, about 5 s, and returns as soon as enough calls are
        // logged.
        for (int i = 0; i < 100 && Engine.calls().size() < count; i++)
            Thread.sleep(50);
    }

    @Test
    public void synchronousPostSendsFormDataAndHandsTheReplyToNative()
    {
        FortuneNetworkLib.sendSynchronousHttpPostRequest(mUrl + "/echo", "a=1&b=2", 7);
        assertEquals("application/x-www-form-urlencoded", mContentType);
        // The reply "got:a=1&b=2" is 11 characters, hence the 11.
        assertEquals(Arrays.asList("httpResponseReceived(7, got:a=1&b=2, 11)"), Engine.calls());

        Engine.clear();
        FortuneNetworkLib.sendSynchronousHttpPostRequest(mUrl + "/big", "", 8);
        // Without a length header the reported length must still be 12000, the bytes actually
        // read.
        assertTrue(Engine.calls().get(0).endsWith(", 12000)"));

        Engine.clear();
        FortuneNetworkLib.sendSynchronousHttpPostRequest(mUrl + "/empty", "", 12);
        // No body gives an empty string and a length of 0.
        assertEquals(Arrays.asList("httpResponseReceived(12, , 0)"), Engine.calls());
    }

    @Test
    public void asynchronousPostSendsItsContentType() throws InterruptedException
    {
        FortuneNetworkLib.sendAsynchronousHttpPostRequest(mUrl + "/echo", "{}", 9, "application/json");
        awaitCalls(1);
        assertEquals("application/json", mContentType);
        // The reply "got:{}" is 6 characters.
        assertEquals(Arrays.asList("httpResponseReceived(9, got:{}, 6)"), Engine.calls());
    }

    @Test
    public void unreachableServerGivesNoConnection() throws IOException
    {
        // Binding and closing a socket frees a port nothing listens on, so the connect is refused.
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        socket.close();
        FortuneNetworkLib.sendSynchronousHttpPostRequest("http://127.0.0.1:" + port + "/", "", 10);
        assertEquals(Arrays.asList("errorReceived(10, No Connection)"), Engine.calls());
    }

    @Test
    public void cancelledRequestGetsNoCallback() throws InterruptedException
    {
        FortuneNetworkLib.sendAsynchronousHttpPostRequest(mUrl + "/slow", "", 11);
        assertTrue(mArrived.await(5, TimeUnit.SECONDS));
        // Cancelled while the server still holds the request open.
        FortuneNetworkLib.cancelRequest(11);
        mRelease.countDown();
        assertTrue(mAnswered.await(5, TimeUnit.SECONDS));
        // The server has answered; 300 ms more gives any late callback time to appear before
        // asserting there is none.
        Thread.sleep(300);
        assertEquals(Arrays.asList(), Engine.calls());
    }
}
