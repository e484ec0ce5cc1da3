package net.zalvovan.mobileauth.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.concurrent.TimeUnit;

import net.zalvovan.gsf.protocol.GsfProtocol;
import net.zalvovan.mobileauth.api.MobileAuthConnectorServerTest.RecordingCallback;
import net.zalvovan.mobileauth.api.domain.ResultCode;
import net.zalvovan.mobileauth.api.domain.VerifyGameTokenRequest;
import net.zalvovan.mobileauth.protocol.MobileAuthProtocol;

import org.junit.Test;

public class MobileAuthClientChannelHandlerTest {

    @Test
    public void responseAfterTheTimeoutIsDroppedAndTheChannelStaysOpen() throws Exception {
        MobileAuthClientChannelHandler handler = new MobileAuthClientChannelHandler();
        EmbeddedChannel channel = new EmbeddedChannel(handler);
        RecordingCallback callback = new RecordingCallback();
        VerifyGameTokenRequest request = new VerifyGameTokenRequest("GAME03", "player1", "00");

        handler.verifyGameToken(request, callback, 1);
        GsfProtocol.GSFMessage sent = channel.readOutbound();
        channel.advanceTimeBy(1, TimeUnit.SECONDS);
        channel.runScheduledPendingTasks();

        assertSame(request, callback.answers.poll());
        assertEquals(0, handler.responseTable.size());

        channel.writeInbound(GsfProtocol.GSFMessage.newBuilder()
                .setHeader(GsfProtocol.GSFMessageHeader.newBuilder()
                        .setMsgId(MobileAuthProtocol.MsgId.VERIFY_GAME_TOKEN_RES_VALUE)
                        .setCorrelationID(sent.getHeader().getCorrelationID()))
                .setPayload(MobileAuthProtocol.VerifyGameTokenRes.newBuilder()
                        .setResultCode(ResultCode.SUCCESS.getValue()).build().toByteString())
                .build());

        channel.checkException();
        assertTrue(channel.isOpen());
        assertNull(callback.answers.poll());
    }
}
