/*
 * Builds each new connection's pipeline: inbound bytes are split into length-prefixed frames and
 * parsed as GSFMessage, outbound messages are serialized and given a 4-byte length.
 */
package net.zalvovan.mobileauth.handler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;

import net.zalvovan.gsf.protocol.GsfProtocol;
import net.zalvovan.mobileauth.protocol.decoder.ProtobufInt32FrameDecoder;

/**
 * Pipeline of a connection: 4-byte length + GSFMessage in both directions,
 * with a new MobileAuthClientChannelHandler last.
 */
public class SessionClientInitializer extends ChannelInitializer<SocketChannel> {

    @Override
    protected void initChannel(SocketChannel ch) {
        ChannelPipeline pipeline = ch.pipeline();
        pipeline.addLast(new ProtobufInt32FrameDecoder());
        pipeline.addLast(new ProtobufDecoder(GsfProtocol.GSFMessage.getDefaultInstance()));
        // Outbound writes pass handlers from tail to head, so ProtobufEncoder runs before
        // LengthFieldPrepender even though it is added later.
        pipeline.addLast(new LengthFieldPrepender(4));
        pipeline.addLast(new ProtobufEncoder());
        // Each channel gets its own handler instance, since one is created per initChannel call.
        pipeline.addLast(new MobileAuthClientChannelHandler());
    }
}
