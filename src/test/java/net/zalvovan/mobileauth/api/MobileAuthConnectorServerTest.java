/*
 * Runs the connector against MobileAuthServerStub on loopback. One server, one token issued for
 * player1 and one connected connector are set up once and shared by every test. The tests cover
 * connect and its failures, and the cipher settings connect stores in the
 * GameTokenCipherInfoManager singleton. They also cover remote verification by callback and by
 * blocking call, local verification with the stored keys, the idle ping's refresh of those
 * settings, and close.
 */
package net.zalvovan.mobileauth.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.netty.channel.EventLoopGroup;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.zalvovan.mobileauth.api.domain.CipherKey;
import net.zalvovan.mobileauth.api.domain.GameToken;
import net.zalvovan.mobileauth.api.domain.HMac;
import net.zalvovan.mobileauth.api.domain.ResultCode;
import net.zalvovan.mobileauth.api.domain.VerifyGameTokenRequest;
import net.zalvovan.mobileauth.api.domain.VerifyGameTokenResponse;
import net.zalvovan.mobileauth.api.event.VerifyTokenResponseCallback;
import net.zalvovan.mobileauth.handler.GameTokenCipherInfo;
import net.zalvovan.mobileauth.handler.GameTokenCipherInfoManager;
import net.zalvovan.mobileauth.stub.MobileAuthServerStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The connector's server jobs against the mobile auth server stand-in on loopback.
 */
public class MobileAuthConnectorServerTest {

    private static final String GAME_CODE = "GAME01";
    private static final String API_KEY = "api-key-01";

    private static MobileAuthServerStub server;
    private static int port;
    private static MobileAuthConnector connector;
    private static String token;

    @BeforeClass
    public static void startServerAndConnect() throws Exception {
        server = new MobileAuthServerStub(GAME_CODE, API_KEY);
        // Port 0 lets the system pick a free port, which start returns for the connects below.
        port = server.start(0);
        // Only player1 owns this token; the tests pair it with other player ids or game codes to
        // get errors.
        token = server.issueToken("player1");
        connector = new MobileAuthConnector();
        connector.connect("127.0.0.1", port, GAME_CODE, API_KEY);
    }

    @AfterClass
    public static void closeAndStop() {
        connector.close();
        server.stop();
    }

    /**
     * Collects both outcomes in one queue: the response for onResponse and the request itself for
     * onTimeout, so a test tells them apart by type. The queue holds 10 items and add throws once
     * it is full.
     */
    public static class RecordingCallback implements VerifyTokenResponseCallback {
        public final BlockingQueue<Object> answers = new ArrayBlockingQueue<>(10);

        @Override
        public void onResponse(VerifyGameTokenRequest request, VerifyGameTokenResponse response) {
            answers.add(response);
        }

        @Override
        public void onTimeout(VerifyGameTokenRequest request) {
            answers.add(request);
        }

        public Object next() throws InterruptedException {
            // Waits up to 10 seconds and gives null when nothing arrived.
            return answers.poll(10, TimeUnit.SECONDS);
        }
    }

    private static void assertPlayer1Token(VerifyGameTokenResponse response) {
        assertEquals(response.getResultMessage(), ResultCode.SUCCESS, response.getResultCode());
        GameToken gameToken = response.getGameToken();
        assertEquals(GAME_CODE, gameToken.getGameCode());
        assertEquals("player1", gameToken.getPlayerId());
        // Expected key lengths: 16 bytes for the AES-128 and RC4-128 keys, 32 for the SHA-256 HMAC
        // key.
        assertEquals(16, gameToken.getCipherKey(CipherKey.CipherType.CIPHER_AES_128_CBC).getSecretKey().length);
        assertEquals(16, gameToken.getCipherKey(CipherKey.CipherType.CIPHER_RC4_128).getSecretKey().length);
        assertEquals(32, gameToken.getHMac(HMac.HMacType.HMAC_SHA256).getHmacKey().length);
    }

    /**
     * Passes only when the six-argument connect, called with both int arguments at 1, throws a
     * MobileAuthBasicException whose message contains the expected text.
     */
    static void assertConnectFails(String expectedMessage, String host, Integer port, String gameCode, String apiKey) {
        MobileAuthConnector failing = new MobileAuthConnector();
        try {
            failing.connect(host, port, 1, 1, gameCode, apiKey);
            fail("connected");
        } catch (MobileAuthException e) {
            assertTrue(e.getMessage(), e instanceof MobileAuthBasicException && e.getMessage().contains(expectedMessage));
        } finally {
            // close runs only when every argument was given, so the null-argument cases are never
            // closed.
            if (host != null && port != null && gameCode != null && apiKey != null) {
                failing.close();
            }
        }
    }

    @Test
    public void connectStoresTheGamesCipherSettings() {
        // The connect in setup is what fills this entry; the values checked are those the server
        // sent for GAME_CODE.
        GameTokenCipherInfo info = GameTokenCipherInfoManager.getInstance().getGameToken(GAME_CODE);

        assertEquals(CipherKey.CipherType.CIPHER_AES_128_CBC, info.getCipherType());
        assertEquals(HMac.HMacType.HMAC_SHA256, info.getHmacType());
        assertEquals(16, info.getSecretKey().length);
        assertEquals(16, info.getIv().length);
    }

    @Test
    public void connectRefusesNullArgumentsAndADeadPort() throws Exception {
        assertConnectFails("host", null, port, GAME_CODE, API_KEY);
        assertConnectFails("port", "127.0.0.1", null, GAME_CODE, API_KEY);
        assertConnectFails("gameCode", "127.0.0.1", port, null, API_KEY);
        assertConnectFails("apiKey", "127.0.0.1", port, GAME_CODE, null);

        int deadPort;
        // Binding port 0 and closing the socket at once yields a port with no listener, so the
        // connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        assertConnectFails("initializing connection pool", "127.0.0.1", deadPort, GAME_CODE, API_KEY);
    }

    @Test(timeout = 10000)
    public void connectEndsWithTheRefusalOfAWrongApiKey() {
        assertConnectFails("initializing connection pool", "127.0.0.1", port, GAME_CODE, "wrong-api-key");
    }

    @Test(timeout = 10000)
    public void connectEndsWithinItsTimeoutWhenTheServerIsSilent() throws Exception {
        List<Socket> queued = new ArrayList<>();
        // Backlog 1 and no accept: the TCP connect still completes through the backlog, yet
        // nothing ever answers the server auth.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // connected, but the server auth is never answered
            assertConnectFails("initializing connection pool", "127.0.0.1", silent.getLocalPort(), GAME_CODE, API_KEY);

            // once nothing accepts and the queue is full, the connect itself is never answered
            try {
                // Connecting with a 500 ms limit until one connect times out fills the backlog,
                // and after that a new connect gets no TCP answer at all. Every socket, the
                // timed-out one too, is in the list and is closed in finally.
                for (int i = 0; i < 10; i++) {
                    queued.add(new Socket());
                    queued.get(i).connect(silent.getLocalSocketAddress(), 500);
                }
                fail("the queue of a listener that doesn't accept is never full");
            } catch (SocketTimeoutException full) {
            }
            // connect must also fail within the test's 10 s when its TCP connect itself stays
            // unanswered.
            assertConnectFails("initializing connection pool", "127.0.0.1", silent.getLocalPort(), GAME_CODE, API_KEY);
        } finally {
            for (Socket socket : queued) {
                socket.close();
            }
        }
    }

    @Test
    public void verifiesRemotelyWithCallback() throws Exception {
        RecordingCallback callback = new RecordingCallback();

        connector.verifyGameTokenRemote(new VerifyGameTokenRequest(GAME_CODE, "player1", token), callback);
        assertPlayer1Token((VerifyGameTokenResponse) callback.next());

        // The three-argument overload, here with 5 as its last argument; player2 does not own the
        // token.
        connector.verifyGameTokenRemote(new VerifyGameTokenRequest(GAME_CODE, "player2", token), callback, 5);
        assertEquals(ResultCode.ERR_INVALID_GAMECODE_OR_PID, ((VerifyGameTokenResponse) callback.next()).getResultCode());

        // a request that can't be sent is answered too
        connector.verifyGameTokenRemote(new VerifyGameTokenRequest(GAME_CODE, null, token), callback);
        // A null player id is reported to the callback as ERR_SYSTEM instead of being thrown.
        assertEquals(ResultCode.ERR_SYSTEM, ((VerifyGameTokenResponse) callback.next()).getResultCode());
    }

    @Test
    public void verifiesRemotelyInSync() throws Exception {
        assertPlayer1Token(connector.syncVerifyGameTokenRemote(new VerifyGameTokenRequest(GAME_CODE, "player1", token), 5));
    }

    @Test
    public void verifiesLocallyWithTheServersKeys() throws Exception {
        assertPlayer1Token(connector.verifyGameTokenLocal(new VerifyGameTokenRequest(GAME_CODE, "player1", token)));

        assertEquals(ResultCode.ERR_INVALID_GAMECODE_OR_PID,
                connector.verifyGameTokenLocal(new VerifyGameTokenRequest(GAME_CODE, "player2", token)).getResultCode());

        // Changes only the last hex digit, 0 to 1 and any other digit to 0; for example a token
        // ending in a7 ends in a0, and decoding that must fail as bad data.
        String changed = token.substring(0, token.length() - 1) + (token.endsWith("0") ? "1" : "0");
        assertEquals(ResultCode.ERR_INVALID_DATA_FORMAT,
                connector.verifyGameTokenLocal(new VerifyGameTokenRequest(GAME_CODE, "player1", changed)).getResultCode());

        // No cipher settings are stored for GAME99, and the result message names that game.
        VerifyGameTokenResponse unknown = connector.verifyGameTokenLocal(new VerifyGameTokenRequest("GAME99", "player1", token));
        assertEquals(ResultCode.ERR_INVALID_DATA_FORMAT, unknown.getResultCode());
        assertTrue(unknown.getResultMessage(), unknown.getResultMessage().contains("Unknown game token: GAME99"));
    }

    @Test
    public void pingOfAnIdleConnectionRefreshesTheCipherSettings() throws Exception {
        GameTokenCipherInfoManager manager = GameTokenCipherInfoManager.getInstance();
        // An instance with only the game code holds no keys; the loop then polls every 200 ms, for
        // up to 20 s, until the manager holds a different instance.
        GameTokenCipherInfo stale = new GameTokenCipherInfo(GAME_CODE);
        manager.putGameToken(GAME_CODE, stale);

        // the evictor runs every 5 s and pings a connection idle for 5 s
        long deadline = System.currentTimeMillis() + 20000;
        while (manager.getGameToken(GAME_CODE) == stale && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }

        assertNotSame(stale, manager.getGameToken(GAME_CODE));
        // After the refresh both local and remote checks work again, and the entry left behind is
        // usable for the other tests.
        assertPlayer1Token(connector.verifyGameTokenLocal(new VerifyGameTokenRequest(GAME_CODE, "player1", token)));
        assertPlayer1Token(connector.syncVerifyGameTokenRemote(new VerifyGameTokenRequest(GAME_CODE, "player1", token), 5));
    }

    @Test
    public void closeStopsTheWorkerThreads() throws Exception {
        MobileAuthConnector closing = new MobileAuthConnector();
        closing.connect("127.0.0.1", port, 5, 2, GAME_CODE, API_KEY);
        // Reads the private workerGroup by reflection, so renaming that field breaks this test; a
        // group that terminates within 5 s after close shows that close shut it down.
        Field field = MobileAuthConnector.class.getDeclaredField("workerGroup");
        field.setAccessible(true);
        EventLoopGroup workerGroup = (EventLoopGroup) field.get(closing);

        closing.close();

        assertTrue(workerGroup.awaitTermination(5, TimeUnit.SECONDS));
    }
}
