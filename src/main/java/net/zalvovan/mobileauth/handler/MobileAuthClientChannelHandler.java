/*
 * Sends ping, server-auth and token-verify requests as GSF protobuf messages, and routes the
 * responses back by correlation id. Each request that expects an answer stores its callback or
 * context in responseTable before writing. channelRead0 removes the entry named in the response
 * header and invokes it; the verify timeout task and the send-failure listener also remove by id,
 * so whichever path removes first handles the entry. Ping waits on a latch instead. The context
 * field tracks connection state, and threads waiting for it or for writability are woken through
 * object monitors.
 */
package net.zalvovan.mobileauth.handler;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.zalvovan.gsf.crypto.GsfCrypoto;
import net.zalvovan.gsf.protocol.GsfProtocol;
import net.zalvovan.mobileauth.api.MobileAuthBasicException;
import net.zalvovan.mobileauth.api.MobileAuthException;
import net.zalvovan.mobileauth.api.MobileAuthTimeoutException;
import net.zalvovan.mobileauth.api.domain.GameToken;
import net.zalvovan.mobileauth.api.domain.ResultCode;
import net.zalvovan.mobileauth.api.domain.VerifyGameTokenRequest;
import net.zalvovan.mobileauth.api.domain.VerifyGameTokenResponse;
import net.zalvovan.mobileauth.api.event.VerifyTokenResponseCallback;
import net.zalvovan.mobileauth.event.ServerAuthResponseCallback;
import net.zalvovan.mobileauth.protocol.MobileAuthProtocol;
import net.zalvovan.mobileauth.share.MobileAuthShare;
import net.zalvovan.mobileauth.token.GameTokenChecker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileAuthClientChannelHandler extends SimpleChannelInboundHandler<GsfProtocol.GSFMessage> {

	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Set by channelActive and cleared by channelInactive; volatile so request threads off the
	 * event loop see the current value, and null means not connected.
	 */
	private volatile ChannelHandlerContext ctx;

	/**
	 * getCorrelationId increments before returning, so the first id is 1; past Integer.MAX_VALUE
	 * it wraps to negative ids.
	 */
	private AtomicInteger correlationId = new AtomicInteger(0);
	
	/**
	 * Holds a ServerAuthResponseCallback or a MobileAuthContext per pending id; channelRead0 picks
	 * the cast from the response message id. Its monitor also parks writers in flowControl.
	 */
	public Map<Integer,Object> responseTable = new ConcurrentHashMap<Integer,Object>(10);

	/**
	 * Replaced by each ping before its write and counted down by any ping response; volatile so
	 * the event loop sees the newest latch.
	 */
	private volatile CountDownLatch pingLatch = new CountDownLatch(1);

	/**
	 * Milliseconds of the last inbound message; starting at 0 means the first ping is never
	 * skipped.
	 */
	private AtomicLong lastPacketReceived = new AtomicLong();

	Integer getCorrelationId(){
		return correlationId.incrementAndGet();
	}

	private ChannelHandlerContext getCtx(){
		return ctx;
	}

	// The context, read once; MobileAuthException if the channel is not connected.
	private ChannelHandlerContext getConnectedCtx() throws MobileAuthException {
		ChannelHandlerContext ctx = getCtx();
		if(ctx == null){
			throw new MobileAuthException("Not connected to the Mobile Auth Server(Service)");
		}
		return ctx;
	}
	
	/**
	 * Skips the ping if any message arrived within 5000 ms, e.g. last packet 3000 ms ago returns
	 * at once. Otherwise it blocks up to 10000 ms and throws MobileAuthTimeoutException on timeout
	 * or interrupt. Ping uses no correlation id and no responseTable entry.
	 */
	void sendPingReq() throws MobileAuthException {
		
		long idleTime = System.currentTimeMillis() - lastPacketReceived.get();
		logger.trace("IdleTime = " + idleTime  + ", lastPacketReceived = " + lastPacketReceived.get());
		if(idleTime < 5000){
			logger.trace("!!!!!!!!!!!!!!!!!! SKIP Ping");
			return;
		}
		logger.trace("@@@@@@@@@@@@@@@@@@@ Send Ping");
		
		logger.trace("sendPingReq: {}",new Date());
		MobileAuthProtocol.PingReq.Builder pingReq = MobileAuthProtocol.PingReq.newBuilder();
		pingReq.setMsgid(MobileAuthProtocol.MsgId.PING_REQ);

		GsfProtocol.GSFMessageHeader.Builder gsfMessageHeader = GsfProtocol.GSFMessageHeader.newBuilder();
		GsfProtocol.GSFMessage.Builder gsfMessage = GsfProtocol.GSFMessage.newBuilder();

		gsfMessageHeader.setMsgId(pingReq.getMsgid().getNumber());
		gsfMessage.setHeader(gsfMessageHeader);
		gsfMessage.setPayload(pingReq.build().toByteString());
		
		ChannelHandlerContext ctx = getConnectedCtx();
		// Installed before the write so a response arriving immediately counts down the latch this
		// thread then awaits.
		pingLatch = new CountDownLatch(1);
		ctx.writeAndFlush(gsfMessage.build());
		
		try {
			boolean result = pingLatch.await(10000,TimeUnit.MILLISECONDS);
			if(!result){
				logger.info("Response Table Size={}",responseTable.size());
				throw new MobileAuthTimeoutException("Timeout occured while PING");
			}
		} catch (InterruptedException e) {
			throw new MobileAuthTimeoutException("Timeout occured while PING");
		}
		
	}

	/**
	 * Returns right after writing; the answer reaches the callback later through channelRead0. If
	 * not yet connected it waits up to one second for channelActive, then throws
	 * MobileAuthException.
	 */
	void authenticateServer(MobileAuthProtocol.ServerAuthReq.Builder serverAuthReq, ServerAuthResponseCallback serverAuthResponseCallback) throws MobileAuthException {

		int correlationId = getCorrelationId();

		logger.debug("this : " + this + ": serverAuth : " + correlationId + " will be sent.");

		serverAuthReq.setMsgid(MobileAuthProtocol.MsgId.SERVER_AUTH_REQ);
		
		GsfProtocol.GSFMessageHeader.Builder gsfMessageHeader = GsfProtocol.GSFMessageHeader.newBuilder();
		GsfProtocol.GSFMessage.Builder gsfMessage = GsfProtocol.GSFMessage.newBuilder();

		gsfMessageHeader.setMsgId(serverAuthReq.getMsgid().getNumber());
		gsfMessageHeader.setCorrelationID(correlationId);
		gsfMessage.setHeader(gsfMessageHeader);
		gsfMessage.setPayload(serverAuthReq.build().toByteString());
		
		//WAIT for CTX
		waitForCtx();
		ChannelHandlerContext ctx = getConnectedCtx();

		// Registered before the write so the response cannot arrive ahead of its entry.
		responseTable.put(correlationId, serverAuthResponseCallback);
		ctx.writeAndFlush(gsfMessage.build());


	}
	
	/**
	 * Netty reports writable again once pending bytes drop below the low watermark, which wakes
	 * threads parked in flowControl.
	 */
	public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
		logger.trace("Channel writability changed isWritable={}",ctx.channel().isWritable());
		if(ctx.channel().isWritable()){
			synchronized(responseTable){
				responseTable.notifyAll();
			}
		}
	}

	/**
	 * Double-checked wait of at most 1000 ms on this object's monitor, woken early by
	 * channelActive or destroy. It returns quietly on timeout, leaving getConnectedCtx to decide,
	 * and restores the interrupt flag if interrupted.
	 */
	private void waitForCtx() {
		if(getCtx() == null){
			synchronized(this){
				if(getCtx() == null){
					try {
						this.wait(1000);
					} catch (InterruptedException e) {
						logger.error(e.getMessage(),e);
						Thread.currentThread().interrupt();
					}
				}
			}
		}
	}

	/**
	 * Asynchronous: stores a MobileAuthContext under a new id, schedules a timeout on the
	 * channel's event loop, and writes. At most one of response, send failure or timeout reaches
	 * the callback, because each path acts only if its remove returns the entry.
	 */
	public void verifyGameToken(VerifyGameTokenRequest verifyGameTokenRequest, VerifyTokenResponseCallback verifyTokenResponseCallback, int requestTimeoutSec) throws MobileAuthException{
		
		ChannelHandlerContext ctx = getConnectedCtx();
		//FLOWCONTROL Control
		flowControl();
		
		MobileAuthContext mobileAuthContext = new MobileAuthContext();
		final int correlationId = getCorrelationId();
		logger.trace("this : " + this + ": verifyGameToken : " + correlationId + " will be sent.");
		
		MobileAuthProtocol.VerifyGameTokenReq.Builder verifyGameTokenReq = MobileAuthProtocol.VerifyGameTokenReq.newBuilder();
		verifyGameTokenReq.setMsgid(MobileAuthProtocol.MsgId.VERIFY_GAME_TOKEN_REQ);
		verifyGameTokenReq.setPlayerId(verifyGameTokenRequest.getPlayerId());
		verifyGameTokenReq.setGameCode(verifyGameTokenRequest.getGameCode());
		verifyGameTokenReq.setGameToken(verifyGameTokenRequest.getGameToken());
		
		mobileAuthContext.setMobileAuthCallback(verifyTokenResponseCallback);
		mobileAuthContext.setMobileAuthRequest(verifyGameTokenRequest);

		GsfProtocol.GSFMessageHeader.Builder gsfMessageHeader = GsfProtocol.GSFMessageHeader.newBuilder();
		gsfMessageHeader.setMsgId(verifyGameTokenReq.getMsgid().getNumber());
		gsfMessageHeader.setCorrelationID(correlationId);

		GsfProtocol.GSFMessage.Builder gsfMessage = GsfProtocol.GSFMessage.newBuilder();
		gsfMessage.setHeader(gsfMessageHeader);
		gsfMessage.setPayload(verifyGameTokenReq.build().toByteString());

		// Stored before scheduling and writing so neither the timeout, the failure listener nor a
		// fast response looks the id up before it exists.
		responseTable.put(correlationId, mobileAuthContext);

		// no response within requestTimeoutSec: forget the request and tell its callback
		ctx.executor().schedule(new Runnable() {
			public void run() {
				// Null here means the response or the send failure already claimed the entry.
				MobileAuthContext timedOut = (MobileAuthContext)responseTable.remove(correlationId);
				if(timedOut != null){
					((VerifyTokenResponseCallback) timedOut.getMobileAuthCallback()).onTimeout(verifyGameTokenRequest);
				}
			}
		}, requestTimeoutSec, TimeUnit.SECONDS);

		ChannelFuture cf = ctx.writeAndFlush(gsfMessage.build());
		cf.addListener(new ChannelFutureListener() {

			public void operationComplete(ChannelFuture f) throws Exception {

				if(f.isDone()){
					// A failed write becomes an ERR_SYSTEM response to the callback; a cancelled
					// write is only logged and left to the timeout task.
					if(f.cause() != null){
						MobileAuthContext mobileAuthContext = (MobileAuthContext)responseTable.remove(correlationId);
						if(mobileAuthContext != null)
						{
							VerifyGameTokenResponse verifyGameTokenResponse = new VerifyGameTokenResponse();
							verifyGameTokenResponse.setResultCode(ResultCode.ERR_SYSTEM);
							verifyGameTokenResponse.setResultMessage("error occured while send request.");
							
							VerifyTokenResponseCallback callback = (VerifyTokenResponseCallback) mobileAuthContext.getMobileAuthCallback();
							callback.onResponse((VerifyGameTokenRequest)(mobileAuthContext.getMobileAuthRequest()), verifyGameTokenResponse);
						}
					}
					else if(f.isCancelled()) {
						logger.info("Canceled ");
					}
				}

			}
		});

	}

	/**
	 * When the channel is over its high watermark, parks the caller up to 100 ms on
	 * responseTable's monitor. channelWritabilityChanged can wake it early. There is no retry, so
	 * the request is sent afterwards either way.
	 */
	private void flowControl() {
		if(ctx.channel().isWritable() == false){
			synchronized(responseTable){
				try {
					responseTable.wait(100L);
				} catch (InterruptedException e) {
					logger.error(e.getMessage(),e);
				}
			}
		}
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, GsfProtocol.GSFMessage msg) throws Exception {
		
		lastPacketReceived.set(System.currentTimeMillis());

		GsfProtocol.GSFMessageHeader gsfMessageHeader = msg.getHeader();

		// 1: ping response
		if(gsfMessageHeader.getMsgId() == MobileAuthProtocol.MsgId.PING_RES_VALUE){
			logger.trace("channelRead0 PingRes");
			// Counted down before parsing, so the ping caller is released even if the payload
			// fails to parse.
			pingLatch.countDown();
			
			MobileAuthProtocol.PingRes pingRes = MobileAuthProtocol.PingRes.parseFrom(msg.getPayload());
			processUpdateGameTokenInfo(pingRes.getGameTokenCipherKeyInfoList());
			
		// 3: server auth response
		}else if(gsfMessageHeader.getMsgId() == MobileAuthProtocol.MsgId.SERVER_AUTH_RES_VALUE){

			logger.trace("channelRead0 ServerAuthRes : Response of correlationID : " + gsfMessageHeader.getCorrelationID() + " has arrived.");

			ServerAuthResponseCallback callback = (ServerAuthResponseCallback)responseTable.remove(gsfMessageHeader.getCorrelationID());
			callback.onResponse(MobileAuthProtocol.ServerAuthRes.parseFrom(msg.getPayload()));

		// 5: verify game token response
		}else if(gsfMessageHeader.getMsgId() == MobileAuthProtocol.MsgId.VERIFY_GAME_TOKEN_RES_VALUE){
			
			logger.trace("channelRead0 VerifyGameTokenRes : Response of correlationID : " + gsfMessageHeader.getCorrelationID() + " has arrived.");

			MobileAuthContext mobileAuthContext = (MobileAuthContext)responseTable.remove(gsfMessageHeader.getCorrelationID());
			// The timeout task or the send-failure listener already took the entry.
			if(mobileAuthContext == null){
				logger.info("No request waits for correlationID : {}, the response is dropped.", gsfMessageHeader.getCorrelationID());
				return;
			}
			
			MobileAuthProtocol.VerifyGameTokenRes verifyGameTokenRes = MobileAuthProtocol.VerifyGameTokenRes.parseFrom(msg.getPayload());
			
			VerifyGameTokenResponse verifyGameTokenResponse = new VerifyGameTokenResponse();
			verifyGameTokenResponse.setResultCode(ResultCode.valueOf(verifyGameTokenRes.getResultCode()));
			verifyGameTokenResponse.setResultMessage(verifyGameTokenRes.getResultMessage());
			
			// Keys are stored before decrypting so a key sent in this same response is usable
			// below.
			processUpdateGameTokenInfo(verifyGameTokenRes.getGameTokenCipherKeyInfoList());

			// The token decrypted is the one from the original request; the response carries no
			// token.
			String gameCode = ((VerifyGameTokenRequest)(mobileAuthContext.getMobileAuthRequest())).getGameCode();
			String gameTokenStr = ((VerifyGameTokenRequest)(mobileAuthContext.getMobileAuthRequest())).getGameToken();
			
			// The server's result code stands unless local decryption throws, which replaces it
			// with ERR_SYSTEM and the exception message.
			try {
				GameToken gameToken = decryptGameToken(gameCode, gameTokenStr);
				verifyGameTokenResponse.setGameToken(gameToken);
			}catch (Exception e) {
				verifyGameTokenResponse.setResultCode(ResultCode.ERR_SYSTEM);
				verifyGameTokenResponse.setResultMessage(e.getMessage());
			}
			
			VerifyTokenResponseCallback callback = (VerifyTokenResponseCallback) mobileAuthContext.getMobileAuthCallback();
			
			if(callback != null) {
				callback.onResponse((VerifyGameTokenRequest)(mobileAuthContext.getMobileAuthRequest()), verifyGameTokenResponse);
			}else {
				logger.info("Callback is null");
			}
			
		}else{
			logger.error("channelRead0 unknown type msg: {}",msg);
		}
	}

	/**
	 * Converts each key info and stores it by game code in the shared GameTokenCipherInfoManager;
	 * an empty list changes nothing.
	 */
	private void processUpdateGameTokenInfo(List<MobileAuthShare.GameTokenCipherKeyInfo> gameTokenCipherKeyInfoList) {
		for (MobileAuthShare.GameTokenCipherKeyInfo gameTokenCipherKeyInfo : gameTokenCipherKeyInfoList) {
			GameTokenCipherInfo cipherInfo = ConvertUtil.convert(gameTokenCipherKeyInfo);
			
			GameTokenCipherInfoManager.getInstance().putGameToken(cipherInfo.getGameCode(), cipherInfo);
		}
	}
	
	/**
	 * Builds a GameTokenChecker from the game's cipher type, key, IV, HMAC type and salt, then
	 * reads the token with it. It throws MobileAuthBasicException when no key is stored for the
	 * code. All failures reach channelRead0, which reports them as ERR_SYSTEM.
	 */
	private GameToken decryptGameToken(String gameCode, String gameTokenStr) throws Exception{
		
		GameTokenCipherInfo cipherInfo = GameTokenCipherInfoManager.getInstance().getGameToken(gameCode);
		
		if(cipherInfo == null)
		{
			throw new MobileAuthBasicException("Unknown game token: " + gameCode);
		}
		
		GameTokenChecker checker = 
				new GameTokenChecker(
						GsfCrypoto.CipherType.valueOf(cipherInfo.getCipherType().getValue()),
						cipherInfo.getSecretKey(), cipherInfo.getIv(), 
						GsfCrypoto.HMACType.valueOf(cipherInfo.getHmacType().getValue()),
						cipherInfo.getSalt()
						);
		
		checker.readGameToken(gameTokenStr);

		return ConvertUtil.convert(checker.getGameTokenInfo());
	}


	/**
	 * The context is set before notifyAll so threads woken in waitForCtx find it.
	 */
	public void channelActive(ChannelHandlerContext context) {
		ctx = context;
		synchronized(MobileAuthClientChannelHandler.this) {
			MobileAuthClientChannelHandler.this.notifyAll();
		}
		logger.info("Connected to: " + context.channel().remoteAddress());
	}

	public void channelInactive(ChannelHandlerContext context) throws Exception {       
		logger.info("Disconnected from: " + context.channel().remoteAddress());
		ctx = null;
	}

	/**
	 * Closing the channel leads Netty to fire channelInactive, which clears the context.
	 */
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable e) throws Exception {
		try {
			logger.info("Exception occured : " + e.getMessage());
			if (e.getCause() != null) {
				logger.info("Caused by : {} ", e.getCause().getMessage());
			}
			logger.info("Closing channel.");
			ctx.channel().close();
		}
		catch (Exception ex) {
			logger.debug("ERROR trying to close socket because we got an unhandled exception");
		}
	}

	boolean isConnected() {
		if(ctx != null){
			return true;
		}
		return false;
	}

	/**
	 * Releases threads parked in waitForCtx before their one-second limit.
	 */
	public void destroy() {
		synchronized(MobileAuthClientChannelHandler.this) {
			MobileAuthClientChannelHandler.this.notifyAll();
		}
		
	}

}
