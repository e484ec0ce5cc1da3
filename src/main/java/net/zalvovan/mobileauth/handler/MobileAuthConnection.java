/*
 * Opens one Netty TCP connection to the mobile auth server and authenticates as a game with a game
 * code and API key before any use. connect bootstraps the channel and takes the pipeline's last
 * handler as the channel handler. It then blocks until the auth callback sets initialized or
 * authRefusal. Ping and token verification delegate to that handler, guarded by isValid. The
 * caller-supplied worker group is shut down by disconnect.
 */
package net.zalvovan.mobileauth.handler;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.zalvovan.mobileauth.api.MobileAuthException;
import net.zalvovan.mobileauth.api.MobileAuthTimeoutException;
import net.zalvovan.mobileauth.api.domain.ResultCode;
import net.zalvovan.mobileauth.api.domain.VerifyGameTokenRequest;
import net.zalvovan.mobileauth.api.event.VerifyTokenResponseCallback;
import net.zalvovan.mobileauth.event.ServerAuthResponseCallback;
import net.zalvovan.mobileauth.protocol.MobileAuthProtocol;
import net.zalvovan.mobileauth.share.MobileAuthShare;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileAuthConnection {

	private static int DEFAULT_CONNECTION_TIMEOUT_SEC = 5;

	private static int DEFAULT_REQUEST_TIMEOUT_SEC = 5;
	
	/**
	 * Above 32 KiB pending the channel turns unwritable, so the handler's flowControl pauses
	 * requests; below 8 KiB it is writable again.
	 */
	private static int WRITE_BUFFER_HIGH_WATERMARK = 32 * 1024;
	private static int WRITE_BUFFER_LOW_WATERMARK = 8 * 1024;
	
	/**
	 * Null until connect; isValid checks initialized first, so earlier calls fail with
	 * MobileAuthException instead of reaching the handler.
	 */
	private MobileAuthClientChannelHandler handler;

	private Logger logger = LoggerFactory.getLogger(getClass());

	// Connection Parameters
	private String host;
	private Integer port;
	
	private String gameCode;
	private String apiKey;

	protected EventLoopGroup workerGroup;

	//Check serverAuth & Fail
	private boolean initialized = false;

	// Result message of a refused server auth, null until the server refuses
	private String authRefusal = null;

	/**
	 * Guards initialized and authRefusal, set by the auth callback on the event loop and awaited
	 * in requestServerAuth.
	 */
	private final Object lock = new Object();

	public MobileAuthConnection(EventLoopGroup workerGroup) {
		this.workerGroup = workerGroup;
	}
	public void connect(String host, Integer port,
			String gameCode, String apiKey) throws MobileAuthException{

		connect(host, port, DEFAULT_CONNECTION_TIMEOUT_SEC, gameCode, apiKey);

	}
	/**
	 * connectionTimeoutSec bounds the TCP connect and, separately, the wait for the auth answer,
	 * so a call can take about twice that long.
	 */
	public void connect(String host, Integer port, int connectionTimeoutSec,
			String gameCode, String apiKey) throws MobileAuthTimeoutException, MobileAuthException {
		
		this.host = host;
		this.port = port;
		
		this.gameCode = gameCode;
		this.apiKey = apiKey;

		init(host, port, connectionTimeoutSec);

	}


	// perform actual connection to the server, then authenticate the server
	private void init(String host, Integer port, Integer connectionTimeoutSec) throws MobileAuthTimeoutException, MobileAuthException  {

		Bootstrap b = new Bootstrap();

		// The timeout is converted to milliseconds, e.g. the default 5 becomes 5000; TCP_NODELAY
		// sends small request frames without delay.
		b.group(workerGroup)
		.channel(NioSocketChannel.class)
		.option(ChannelOption.TCP_NODELAY, true)
		.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectionTimeoutSec * 1000)
		.handler(new SessionClientInitializer())
		.option(ChannelOption.WRITE_BUFFER_HIGH_WATER_MARK, WRITE_BUFFER_HIGH_WATERMARK)
		.option(ChannelOption.WRITE_BUFFER_LOW_WATER_MARK, WRITE_BUFFER_LOW_WATERMARK)
		.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);

		ChannelFuture cf = null;
		try {
			// sync rethrows a failed connect's cause, so refusals and connect timeouts surface as
			// Netty exceptions here.
			cf = b.connect(host, port).sync();
		} catch (InterruptedException e) {
			throw new MobileAuthException("Interrupted exception occured during initialize.",e);
		}
		// SessionClientInitializer must add MobileAuthClientChannelHandler last, or this cast
		// fails.
		handler = (MobileAuthClientChannelHandler) cf.channel().pipeline().last();

		try {
			//Synchronous
			boolean result = cf.await(connectionTimeoutSec, TimeUnit.SECONDS);
			if(!result){
				throw new MobileAuthException("Interrupted exception occured during initialize.");
			}

			requestServerAuth(connectionTimeoutSec);
			//Synchronous for Server Auth.

		} catch (InterruptedException e) {
			throw new MobileAuthException("Interrupted exception occured during initialize.",e);
		}
	}
	
	/**
	 * Returns true or throws, never false; with recent traffic it returns without sending.
	 */
	public boolean ping() throws MobileAuthTimeoutException, MobileAuthException {
		assertInitialized();
		handler.sendPingReq();
		return true;
	}
	
	public void verifyGameTokenRemote(VerifyGameTokenRequest verifyGameTokenRequest, VerifyTokenResponseCallback verifyTokenResponseCallback) throws MobileAuthTimeoutException, MobileAuthException {
		assertInitialized();
		verifyGameTokenRemote(verifyGameTokenRequest, verifyTokenResponseCallback, DEFAULT_REQUEST_TIMEOUT_SEC);
	}
	
	public void verifyGameTokenRemote(VerifyGameTokenRequest verifyGameTokenRequest, VerifyTokenResponseCallback verifyTokenResponseCallback, int requestTimeoutSec) throws MobileAuthTimeoutException, MobileAuthException {
		assertInitialized();
		handler.verifyGameToken(verifyGameTokenRequest, verifyTokenResponseCallback, requestTimeoutSec);
	}


	/**
	 * Shutting down the shared group closes every channel registered on it.
	 */
	public void disconnect(){

		workerGroup.shutdownGracefully();

	}
	/**
	 * Only wakes threads waiting in the handler; the channel stays open.
	 */
	public void destroy(){
		handler.destroy();
	}
	private void assertInitialized() throws MobileAuthException {
		if(!isValid()){
			String message = "Cannot perform operations on a uninitialized connection.";
			throw new MobileAuthException(message);
		}
	}
	// Sends the server auth request and blocks until the server answers; a refusal throws MobileAuthException,
	// no answer within connectionTimeoutSec MobileAuthTimeoutException.
	private void requestServerAuth(int connectionTimeoutSec) throws MobileAuthException {
		MobileAuthProtocol.ServerAuthReq.Builder serverAuthReq = MobileAuthProtocol.ServerAuthReq.newBuilder();
		serverAuthReq.setGameCode(gameCode);
		serverAuthReq.setApiKey(apiKey);
		serverAuth(serverAuthReq, 
				new ServerAuthResponseCallback() {

			public void onResponse(MobileAuthProtocol.ServerAuthRes serverAuthRes) {
				// Keys are stored before initialized is set, so tokens verified after connect
				// returns find their game's key.
				if(serverAuthRes.getResultCode() == ResultCode.SUCCESS.getValue()){

					List<MobileAuthShare.GameTokenCipherKeyInfo> gameTokenCipherKeyInfoList = serverAuthRes.getGameTokenCipherKeyInfoList();
					for (MobileAuthShare.GameTokenCipherKeyInfo gameTokenCipherKeyInfo : gameTokenCipherKeyInfoList) {

						GameTokenCipherInfo cipherInfo = ConvertUtil.convert(gameTokenCipherKeyInfo);
						logger.debug("Adding CipherInfo : {}",cipherInfo.getGameCode());
						GameTokenCipherInfoManager.getInstance().putGameToken(cipherInfo.getGameCode(), cipherInfo);

					}
					synchronized(lock){
						initialized = true;
						lock.notifyAll();
					}

				}else{
					logger.error("Could not authenticate to the Mobile Auth Server(Service) Reason : " + serverAuthRes.getResultMessage());
					synchronized(lock){
						authRefusal = serverAuthRes.getResultMessage();
						lock.notifyAll();
					}
				}
			}

		});

		// A fixed deadline keeps early or spurious wakeups from stretching the total, e.g. 5 s
		// allows 5000 ms.
		long deadline = System.currentTimeMillis() + connectionTimeoutSec * 1000L;
		while(true){
			synchronized(lock){
				// Checked under the lock on every pass, so a notify sent before this thread waits
				// is not lost.
				if(!initialized && authRefusal == null && System.currentTimeMillis() < deadline){
					try {
						lock.wait(1000);
					} catch (InterruptedException e) {
						logger.error(e.getMessage(),e);
					}
				}else{
					break;
				}
			}
		}
		// Neither flag set means no answer arrived; a refusal message with initialized false means
		// the server refused.
		if(!initialized && authRefusal == null){
			throw new MobileAuthTimeoutException("Timeout occured while server auth");
		}
		if(!initialized){
			throw new MobileAuthException("Could not authenticate to the Mobile Auth Server(Service) Reason : " + authRefusal);
		}

	}
	
	private void serverAuth(MobileAuthProtocol.ServerAuthReq.Builder serverAuthReq, ServerAuthResponseCallback serverAuthResponseCallback) throws MobileAuthException {
		handler.authenticateServer(serverAuthReq, serverAuthResponseCallback);
	}
	
	// Valid once server auth succeeded and the channel is still connected.
	public boolean isValid() {

		if(this.initialized && handler.isConnected()){
			return true;
		}else{
			return false;
		}
		
	}
}
