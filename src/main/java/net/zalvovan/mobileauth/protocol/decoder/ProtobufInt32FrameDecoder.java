/*
 * Splits an inbound byte stream into frames, each a 4-byte big-endian length followed by that many
 * body bytes, and emits every complete body as its own buffer without the length prefix.
 */
package net.zalvovan.mobileauth.protocol.decoder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtobufInt32FrameDecoder extends ByteToMessageDecoder {
    private static final Logger logger = LoggerFactory.getLogger(ProtobufInt32FrameDecoder.class);

    private static int LENGTH_FIELD_BYTES = 4;   //  Integer

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        while (true) {
            // Marking first lets a partial frame be rewound, so its length prefix is read again
            // when more bytes arrive; for example, prefix 10 with only 6 body bytes waiting resets
            // and returns.
            in.markReaderIndex();
            if (in.readableBytes() < LENGTH_FIELD_BYTES) {
                return;
            }

            int bodySize = in.readInt();
            if (in.readableBytes() < bodySize) {
                in.resetReaderIndex();
                return;
            }

            out.add(in.readBytes(bodySize));
        }
    }
}
