/*
 * Imitates the mobile auth server over a Netty pipeline: each inbound frame is decoded into a
 * GSFMessage, and answer picks a reply by message id. The reply is wrapped in a new header that
 * carries the request's correlation id, so the caller can match it to its request. An unknown id
 * is only logged and gets no reply. The game's cipher and HMAC keys are drawn once in the
 * constructor and shared by issueToken and by token verification through gameTokenChecker, so a
 * token verifies only on the instance that issued it. start must run before stop, and main blocks
 * until the listening channel closes.
 */
package net.zalvovan.mobileauth.stub;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;

import net.zalvovan.gsf.crypto.GsfCrypoto;
import net.zalvovan.gsf.protocol.GsfProtocol;
import net.zalvovan.mobileauth.api.domain.ResultCode;
import net.zalvovan.mobileauth.protocol.MobileAuthProtocol;
import net.zalvovan.mobileauth.protocol.decoder.ProtobufInt32FrameDecoder;
import net.zalvovan.mobileauth.share.MobileAuthShare;
import net.zalvovan.mobileauth.token.GameTokenChecker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the mobile auth server, which can't be had here; not part of the library.
 * It serves one game on loopback, for the tests and the README's example: it authenticates
 * the game code and API key it was given, hands out that game's token cipher settings
 * (AES-128-CBC key and iv, HMAC-SHA256 salt, drawn at random when it starts), answers pings
 * and verifies game tokens with the project's GameTokenChecker. It also issues tokens for
 * players, so that there are tokens to verify.
 *
 * Usage: MobileAuthServerStub port gameCode apiKey [playerId ...]
 */
public class MobileAuthServerStub {

    private static final Logger logger = LoggerFactory.getLogger(MobileAuthServerStub.class);

    private static final SecureRandom random = new SecureRandom();

    private final String gameCode;
    private final String apiKey;
    private final MobileAuthShare.GameTokenCipherKeyInfo gameTokenCipherKeyInfo;

    private EventLoopGroup group;
    private Channel channel;

    public MobileAuthServerStub(String gameCode, String apiKey) {
        this.gameCode = gameCode;
        this.apiKey = apiKey;
        this.gameTokenCipherKeyInfo = MobileAuthShare.GameTokenCipherKeyInfo.newBuilder()
                .setGameCode(gameCode)
                .setCipherKeyInfo(cipherKey(GsfCrypoto.CipherType.CIPHER_AES_128_CBC, 16))
                .setHmacInfo(hmacKey(GsfCrypoto.HMACType.HMAC_SHA256))
                .build();
    }

    /**
     * Listens on loopback; port 0 takes a free port. Returns the port listened on.
     */
    public int start(int port) throws InterruptedException {
        group = new NioEventLoopGroup(1);
        ServerBootstrap b = new ServerBootstrap();
        b.group(group)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new ProtobufInt32FrameDecoder(),
                                new ProtobufDecoder(GsfProtocol.GSFMessage.getDefaultInstance()),
                                new LengthFieldPrepender(4),
                                new ProtobufEncoder(),
                                new SimpleChannelInboundHandler<GsfProtocol.GSFMessage>() {
                                    @Override
                                    protected void channelRead0(ChannelHandlerContext ctx, GsfProtocol.GSFMessage msg) throws Exception {
                                        GsfProtocol.GSFMessage response = answer(msg);
                                        if (response != null) {
                                            ctx.writeAndFlush(response);
                                        }
                                    }
                                });
                    }
                });
        channel = b.bind(InetAddress.getLoopbackAddress(), port).sync().channel();
        return ((InetSocketAddress) channel.localAddress()).getPort();
    }

    public void stop() {
        group.shutdownGracefully().syncUninterruptibly();
    }

    /**
     * A game token for the player, holding fresh AES-128-CBC and RC4-128 keys and HMAC-SHA1 and
     * HMAC-SHA256 keys.
     */
    public String issueToken(String playerId) throws Exception {
        GsfCrypoto.CipherKeyList cipherKeyList = GsfCrypoto.CipherKeyList.newBuilder()
                .addKeyInfos(cipherKey(GsfCrypoto.CipherType.CIPHER_AES_128_CBC, 16))
                .addKeyInfos(cipherKey(GsfCrypoto.CipherType.CIPHER_RC4_128, 16))
                .build();
        GsfCrypoto.HMACInfoList hmacInfoList = GsfCrypoto.HMACInfoList.newBuilder()
                .addHmacInfos(hmacKey(GsfCrypoto.HMACType.HMAC_SHA1))
                .addHmacInfos(hmacKey(GsfCrypoto.HMACType.HMAC_SHA256))
                .build();

        GameTokenChecker checker = gameTokenChecker();
        checker.setGameTokenInfo(gameCode, playerId, cipherKeyList, hmacInfoList);
        return checker.getGameToken();
    }

    private GsfProtocol.GSFMessage answer(GsfProtocol.GSFMessage request) throws Exception {
        ByteString payload = request.getPayload();
        MessageLite response;
        MobileAuthProtocol.MsgId responseId;

        switch (request.getHeader().getMsgId()) {
            case MobileAuthProtocol.MsgId.PING_REQ_VALUE:
                responseId = MobileAuthProtocol.MsgId.PING_RES;
                response = MobileAuthProtocol.PingRes.newBuilder()
                        .setMsgid(responseId)
                        .addGameTokenCipherKeyInfo(gameTokenCipherKeyInfo)
                        .build();
                break;
            case MobileAuthProtocol.MsgId.SERVER_AUTH_REQ_VALUE:
                responseId = MobileAuthProtocol.MsgId.SERVER_AUTH_RES;
                response = serverAuth(MobileAuthProtocol.ServerAuthReq.parseFrom(payload));
                break;
            case MobileAuthProtocol.MsgId.VERIFY_GAME_TOKEN_REQ_VALUE:
                responseId = MobileAuthProtocol.MsgId.VERIFY_GAME_TOKEN_RES;
                response = verifyGameToken(MobileAuthProtocol.VerifyGameTokenReq.parseFrom(payload));
                break;
            default:
                logger.warn("Unknown message id: {}", request.getHeader().getMsgId());
                return null;
        }

        GsfProtocol.GSFMessageHeader header = GsfProtocol.GSFMessageHeader.newBuilder()
                .setMsgId(responseId.getNumber())
                .setCorrelationID(request.getHeader().getCorrelationID())
                .build();
        return GsfProtocol.GSFMessage.newBuilder()
                .setHeader(header)
                .setPayload(response.toByteString())
                .build();
    }

    private MobileAuthProtocol.ServerAuthRes serverAuth(MobileAuthProtocol.ServerAuthReq request) {
        MobileAuthProtocol.ServerAuthRes.Builder response = MobileAuthProtocol.ServerAuthRes.newBuilder()
                .setMsgid(MobileAuthProtocol.MsgId.SERVER_AUTH_RES);

        if (!gameCode.equals(request.getGameCode())) {
            return response.setResultCode(ResultCode.ERR_SESSION.getValue())
                    .setResultMessage("Unknown game code: " + request.getGameCode()).build();
        }
        if (!apiKey.equals(request.getApiKey())) {
            return response.setResultCode(ResultCode.ERR_SESSION.getValue())
                    .setResultMessage("Wrong API key for game code: " + request.getGameCode()).build();
        }
        return response.setResultCode(ResultCode.SUCCESS.getValue())
                .setResultMessage("Authenticated")
                .addGameTokenCipherKeyInfo(gameTokenCipherKeyInfo).build();
    }

    private MobileAuthProtocol.VerifyGameTokenRes verifyGameToken(MobileAuthProtocol.VerifyGameTokenReq request) throws Exception {
        MobileAuthProtocol.VerifyGameTokenRes.Builder response = MobileAuthProtocol.VerifyGameTokenRes.newBuilder()
                .setMsgid(MobileAuthProtocol.MsgId.VERIFY_GAME_TOKEN_RES);

        GameTokenChecker checker = gameTokenChecker();
        boolean valid;
        try {
            valid = checker.readGameToken(request.getGameToken());
        } catch (Exception e) {
            valid = false;
        }

        if (!valid) {
            return response.setResultCode(ResultCode.ERR_INVALID_DATA_FORMAT.getValue())
                    .setResultMessage("Game token cannot be read or its HMAC does not match").build();
        }
        MobileAuthShare.GameTokenInfo info = checker.getGameTokenInfo();
        if (!info.getGameCode().equals(request.getGameCode()) || !info.getPlayerId().equals(request.getPlayerId())) {
            return response.setResultCode(ResultCode.ERR_INVALID_GAMECODE_OR_PID.getValue())
                    .setResultMessage("Game code or player id does not match the game token").build();
        }
        return response.setResultCode(ResultCode.SUCCESS.getValue())
                .setResultMessage("Verified").build();
    }

    private GameTokenChecker gameTokenChecker() throws Exception {
        GsfCrypoto.CipherKeyInfo cipherKeyInfo = gameTokenCipherKeyInfo.getCipherKeyInfo();
        GsfCrypoto.HMACInfo hmacInfo = gameTokenCipherKeyInfo.getHmacInfo();
        return new GameTokenChecker(cipherKeyInfo.getCipherType(), cipherKeyInfo.getSecretKey().toByteArray(),
                cipherKeyInfo.getAesInitVec().toByteArray(), hmacInfo.getHmacType(), hmacInfo.getHmacKey().toByteArray());
    }

    private static GsfCrypoto.CipherKeyInfo cipherKey(GsfCrypoto.CipherType type, int keyLength) {
        return GsfCrypoto.CipherKeyInfo.newBuilder()
                .setCipherType(type)
                .setSecretKey(randomBytes(keyLength))
                .setAesInitVec(randomBytes(16))
                .build();
    }

    private static GsfCrypoto.HMACInfo hmacKey(GsfCrypoto.HMACType type) {
        return GsfCrypoto.HMACInfo.newBuilder().setHmacType(type).setHmacKey(randomBytes(32)).build();
    }

    private static ByteString randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return ByteString.copyFrom(bytes);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: MobileAuthServerStub port gameCode apiKey [playerId ...]");
            System.exit(2);
        }
        MobileAuthServerStub server = new MobileAuthServerStub(args[1], args[2]);
        int port = server.start(Integer.parseInt(args[0]));
        System.out.println("Mobile auth server stand-in for game " + args[1] + " on 127.0.0.1:" + port);
        for (int i = 3; i < args.length; i++) {
            System.out.println(args[i] + " " + server.issueToken(args[i]));
        }
        server.channel.closeFuture().sync();
    }
}
