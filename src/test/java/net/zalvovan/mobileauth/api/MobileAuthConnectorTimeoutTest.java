/*
 * Runs verification against a plain ServerSocket whose thread answers each connection's first
 * frame with a successful SERVER_AUTH_RES and then reads nothing more. So connect succeeds while
 * every later request stays unanswered. JUnit builds a new instance per test, so each test gets
 * its own listener and connector, closed afterwards.
 */
package net.zalvovan.mobileauth.api;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import net.zalvovan.gsf.protocol.GsfProtocol;
import net.zalvovan.mobileauth.api.domain.ResultCode;
import net.zalvovan.mobileauth.api.domain.VerifyGameTokenRequest;
import net.zalvovan.mobileauth.protocol.MobileAuthProtocol;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Verification against a server that answers the server auth and then stays silent.
 */
public class MobileAuthConnectorTimeoutTest {

    private final ServerSocket listener;
    private final MobileAuthConnector connector = new MobileAuthConnector();
    private final VerifyGameTokenRequest request = new VerifyGameTokenRequest("GAME02", "player1", "00");

    public MobileAuthConnectorTimeoutTest() throws IOException {
        listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    @Before
    public void startListenerAndConnect() throws Exception {
        // Accepts connections until closeAll closes the listener, whose IOException ends the loop;
        // as a daemon the thread never keeps the JVM running.
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        answerServerAuthOnly(listener.accept());
                    }
                } catch (IOException closed) {
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        connector.connect("127.0.0.1", listener.getLocalPort(), 5, 1, "GAME02", "api-key-02");
    }

    @After
    public void closeAll() throws IOException {
        connector.close();
        listener.close();
    }

    private static void answerServerAuthOnly(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // A frame is a 4-byte big-endian length followed by the message, the format the client
        // pipeline writes and reads.
        byte[] frame = new byte[in.readInt()];
        in.readFully(frame);
        GsfProtocol.GSFMessageHeader header = GsfProtocol.GSFMessage.parseFrom(frame).getHeader();

        // The reply carries the request's correlation ID, the server auth message id in both
        // header and payload, and result code SUCCESS.
        byte[] response = GsfProtocol.GSFMessage.newBuilder()
                .setHeader(GsfProtocol.GSFMessageHeader.newBuilder()
                        .setMsgId(MobileAuthProtocol.MsgId.SERVER_AUTH_RES_VALUE)
                        .setCorrelationID(header.getCorrelationID()))
                .setPayload(MobileAuthProtocol.ServerAuthRes.newBuilder()
                        .setMsgid(MobileAuthProtocol.MsgId.SERVER_AUTH_RES)
                        .setResultCode(ResultCode.SUCCESS.getValue()).build().toByteString())
                .build().toByteArray();
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(response.length);
        out.write(response);
        out.flush();
        // whatever comes next stays unanswered
    }

    @Test
    public void asyncVerificationTimesOutOnce() throws Exception {
        MobileAuthConnectorServerTest.RecordingCallback callback = new MobileAuthConnectorServerTest.RecordingCallback();

        // Timeout argument 1; the token is never checked because nothing answers the request.
        connector.verifyGameTokenRemote(request, callback, 1);

        // onTimeout hands back the very request object that was sent.
        assertSame(request, callback.next());
        // A further 1.5 s with nothing queued shows the timeout is reported only once.
        Thread.sleep(1500);
        assertNull(callback.answers.poll());
    }

    @Test(timeout = 10000)
    public void syncVerificationThrowsTimeout() throws Exception {
        try {
            // The blocking call must end in MobileAuthTimeoutException; the 10 s test limit
            // catches a call that never returns.
            connector.syncVerifyGameTokenRemote(request, 1);
            fail("answered");
        } catch (MobileAuthTimeoutException expected) {
        }
    }
}
