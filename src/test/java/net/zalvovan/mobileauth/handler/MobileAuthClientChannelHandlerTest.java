/*
 * Tests the client channel handler on Netty's EmbeddedChannel, which runs the pipeline on the
 * calling thread and keeps its own clock, so timeouts are driven by advancing that clock instead
 * of waiting. Each test calls a request method on the handler and reads the GSFMessage it wrote
 * with readOutbound. It then answers by writing a GSFMessage back inbound with that message's
 * correlation id, built by the message helper. The ping test instead answers from a second thread,
 * because sendPingReq must be seen to block until its reply comes.
 */
package net.zalvovan.mobileauth.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.ByteString;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zalvovan.gsf.crypto.GsfCrypoto;
import net.zalvovan.gsf.protocol.GsfProtocol;
import net.zalvovan.mobileauth.api.MobileAuthException;
import net.zalvovan.mobileauth.api.MobileAuthConnectorServerTest.RecordingCallback;
import net.zalvovan.mobileauth.api.domain.ResultCode;
import net.zalvovan.mobileauth.api.domain.VerifyGameTokenRequest;
import net.zalvovan.mobileauth.api.domain.VerifyGameTokenResponse;
import net.zalvovan.mobileauth.protocol.MobileAuthProtocol;
import net.zalvovan.mobileauth.share.MobileAuthShare;
import net.zalvovan.mobileauth.token.GameTokenChecker;

import org.junit.Test;

public class MobileAuthClientChannelHandlerTest {

    /**
     * Only the header's message id and correlation id and the raw payload are set; each caller
     * passes a protobuf message of the kind the id names, serialized with toByteString.
     */
    private static GsfProtocol.GSFMessage message(int msgId, int correlationId, ByteString payload) {
        return GsfProtocol.GSFMessage.newBuilder()
                .setHeader(GsfProtocol.GSFMessageHeader.newBuilder().setMsgId(msgId).setCorrelationID(correlationId))
                .setPayload(payload)
                .build();
    }

    @Test
    public void responseAfterTheTimeoutIsDroppedAndTheChannelStaysOpen() throws Exception {
        MobileAuthClientChannelHandler handler = new MobileAuthClientChannelHandler();
        EmbeddedChannel channel = new EmbeddedChannel(handler);
        RecordingCallback callback = new RecordingCallback();
        VerifyGameTokenRequest request = new VerifyGameTokenRequest("GAME03", "player1", "00");

        // The timeout argument is 1, and advancing the channel clock by one second and then
        // running the scheduled tasks that are due is enough to fire it, so no real time passes.
        handler.verifyGameToken(request, callback, 1);
        // The request the handler wrote; its correlation id is reused below so that the late reply
        // names this same request.
        GsfProtocol.GSFMessage sent = channel.readOutbound();
        channel.advanceTimeBy(1, TimeUnit.SECONDS);
        channel.runScheduledPendingTasks();

        // On timeout the callback is handed the original request object itself, and the pending
        // entry has been removed from responseTable.
        assertSame(request, callback.answers.poll());
        assertEquals(0, handler.responseTable.size());

        channel.writeInbound(message(MobileAuthProtocol.MsgId.VERIFY_GAME_TOKEN_RES_VALUE, sent.getHeader().getCorrelationID(),
                MobileAuthProtocol.VerifyGameTokenRes.newBuilder()
                        .setResultCode(ResultCode.SUCCESS.getValue()).build().toByteString()));

        // checkException rethrows anything the pipeline raised while handling the late reply. None
        // must come, the channel must stay open and the callback must get no second answer.
        channel.checkException();
        assertTrue(channel.isOpen());
        assertNull(callback.answers.poll());
    }

    @Test
    public void tokenIsReadWithTheKeysThatItsVerifyResponseBrings() throws Exception {
        // The same 16 bytes serve as AES-128 key and as iv, and are repeated in the key info the
        // fake response carries, so the verify response brings exactly the settings the token was
        // made with.
        byte[] key = "0123456789abcdef".getBytes();
        byte[] salt = "salt-of-game-04".getBytes();
        GameTokenChecker issuer = new GameTokenChecker(GsfCrypoto.CipherType.CIPHER_AES_128_CBC, key, key,
                GsfCrypoto.HMACType.HMAC_SHA256, salt);
        // The token's own key lists are left empty; only game code and player id are checked
        // afterwards.
        issuer.setGameTokenInfo("GAME04", "player1", GsfCrypoto.CipherKeyList.getDefaultInstance(),
                GsfCrypoto.HMACInfoList.getDefaultInstance());
        MobileAuthShare.GameTokenCipherKeyInfo keys = MobileAuthShare.GameTokenCipherKeyInfo.newBuilder()
                .setGameCode("GAME04")
                .setCipherKeyInfo(GsfCrypoto.CipherKeyInfo.newBuilder()
                        .setCipherType(GsfCrypoto.CipherType.CIPHER_AES_128_CBC)
                        .setSecretKey(ByteString.copyFrom(key)).setAesInitVec(ByteString.copyFrom(key)))
                .setHmacInfo(GsfCrypoto.HMACInfo.newBuilder()
                        .setHmacType(GsfCrypoto.HMACType.HMAC_SHA256).setHmacKey(ByteString.copyFrom(salt)))
                .build();
        MobileAuthClientChannelHandler handler = new MobileAuthClientChannelHandler();
        EmbeddedChannel channel = new EmbeddedChannel(handler);
        RecordingCallback callback = new RecordingCallback();

        handler.verifyGameToken(new VerifyGameTokenRequest("GAME04", "player1", issuer.getGameToken()), callback, 5);
        GsfProtocol.GSFMessage sent = channel.readOutbound();
        channel.writeInbound(message(MobileAuthProtocol.MsgId.VERIFY_GAME_TOKEN_RES_VALUE, sent.getHeader().getCorrelationID(),
                MobileAuthProtocol.VerifyGameTokenRes.newBuilder().setResultCode(ResultCode.SUCCESS.getValue())
                        .addGameTokenCipherKeyInfo(keys).build().toByteString()));

        // The result message is passed to assertEquals, so it is shown if the code is not SUCCESS.
        // A player id of player1 from getGameToken shows that the handler decoded the token it
        // sent.
        VerifyGameTokenResponse response = (VerifyGameTokenResponse) callback.answers.poll();
        assertEquals(response.getResultMessage(), ResultCode.SUCCESS, response.getResultCode());
        assertEquals("player1", response.getGameToken().getPlayerId());
    }

    // answers the next ping a little later, from another thread, and says so just before
    private static AtomicBoolean answerPingLater(final EmbeddedChannel channel) {
        // The flag is set before writeInbound, so a caller that sees it true once sendPingReq
        // returns knows the call was still waiting when the answer went out. A call returning at
        // once would see false, since the thread first sleeps 300 ms.
        final AtomicBoolean answered = new AtomicBoolean();
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
                answered.set(true);
                channel.writeInbound(message(MobileAuthProtocol.MsgId.PING_RES_VALUE, 0,
                        MobileAuthProtocol.PingRes.getDefaultInstance().toByteString()));
            }
        }).start();
        return answered;
    }

    /**
     * The timeout fails the test instead of hanging it if a ping never returns.
     */
    @Test(timeout = 30000)
    public void everyPingWaitsForItsResponse() throws Exception {
        MobileAuthClientChannelHandler handler = new MobileAuthClientChannelHandler();
        EmbeddedChannel channel = new EmbeddedChannel(handler);

        AtomicBoolean answered = answerPingLater(channel);
        handler.sendPingReq();
        assertTrue(answered.get());

        // a ping is sent only after 5 s without a packet
        Thread.sleep(5100);
        answered = answerPingLater(channel);
        // A second ping, sent after the wait, must also block for its own reply.
        handler.sendPingReq();
        assertTrue(answered.get());
    }

    @Test(timeout = 10000)
    public void requestsOfAnUnconnectedHandlerFail() throws Exception {
        // A handler never added to a channel: each request must throw MobileAuthException instead
        // of being sent, and the 10 s timeout catches a call that blocks instead.
        MobileAuthClientChannelHandler handler = new MobileAuthClientChannelHandler();
        try {
            handler.authenticateServer(MobileAuthProtocol.ServerAuthReq.newBuilder(), null);
            fail("server auth sent");
        } catch (MobileAuthException expected) {
        }
        try {
            handler.verifyGameToken(new VerifyGameTokenRequest("GAME03", "player1", "00"), new RecordingCallback(), 1);
            fail("verification sent");
        } catch (MobileAuthException expected) {
        }
    }
}
