/*
 * Gives callers a pooled client to a remote game-token verification server, plus local token
 * checking and cipher and HMAC helpers. connect creates the Netty event loop group and a
 * commons-pool2 pool of MobileAuthConnection objects, then borrows one to prove the server can be
 * reached. verifyGameTokenRemote borrows a valid connection, sends the request and delivers the
 * answer to a callback, and syncVerifyGameTokenRemote blocks on a latch around that callback.
 * verifyGameTokenLocal decodes the token with the cipher settings held by
 * GameTokenCipherInfoManager and never uses the pool. connect must run before close or any remote
 * call, because pool and workerGroup are only assigned there.
 */
package net.zalvovan.mobileauth.api;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.zalvovan.gsf.crypto.GsfCrypoto;
import net.zalvovan.mobileauth.api.domain.CipherKey;
import net.zalvovan.mobileauth.api.domain.GameToken;
import net.zalvovan.mobileauth.api.domain.HMac;
import net.zalvovan.mobileauth.api.domain.ResultCode;
import net.zalvovan.mobileauth.api.domain.VerifyGameTokenRequest;
import net.zalvovan.mobileauth.api.domain.VerifyGameTokenResponse;
import net.zalvovan.mobileauth.api.event.VerifyTokenResponseCallback;
import net.zalvovan.mobileauth.crypto.RC4;
import net.zalvovan.mobileauth.handler.GameTokenCipherInfo;
import net.zalvovan.mobileauth.handler.GameTokenCipherInfoManager;
import net.zalvovan.mobileauth.handler.MobileAuthConnection;
import net.zalvovan.mobileauth.handler.MobileAuthConnectionFactory;
import net.zalvovan.mobileauth.share.MobileAuthShare;
import net.zalvovan.mobileauth.token.GameTokenChecker;
import net.zalvovan.module.crypto.BlockCipher;
import net.zalvovan.module.crypto.Hash;

import org.apache.commons.pool2.SwallowedExceptionListener;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileAuthConnector {

  private Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * Public and non-final, so callers can change these defaults; the shorter connect and
   * verifyGameTokenRemote overloads read them at call time.
   */
  public static int DEFAULT_CONNECTION_TIMEOUT_SEC = 5;
  public static int DEFAULT_REQUEST_TIMEOUT_SEC = 5;
  /**
   * The same number sets both the event loop thread count and the pool's max idle and max total.
   */
  public static final int DEFAULT_CONNECTIONPOOL_SIZE = 20;

  public static final int PING_INTERVAL_SEC = 5;

  /**
   * Both fields stay null until connect runs, and close and the remote calls dereference pool
   * without a check.
   */
  private EventLoopGroup workerGroup;
  private GenericObjectPool<MobileAuthConnection> pool = null;

  /**
   * The constructor tries to clear JceSecurity.isRestricted by reflection so that AES keys longer
   * than 128 bits work. Any Exception, such as the class or field being absent on the running JVM
   * or access being refused, is only logged, so construction carries on.
   */
  public MobileAuthConnector() {
    try {

      // JCE 제한 정책 무시
      Field field = Class.forName("javax.crypto.JceSecurity").getDeclaredField("isRestricted");
      field.setAccessible(true);
      // The field is static, so the target object passed is null.
      field.set(null, java.lang.Boolean.FALSE);

    } catch (Exception e) {
      logger.error("Cannot load JCE load error.", e);
      logger.error("If you only use AES-128, you can ignore this message");
      logger.error("If you need to use AES-192 or AES-256, you should install unlimited strength cryptography in th JVM, corresponding to your java version.");
      logger.error("http://www.oracle.com/technetwork/java/javase/downloads/jce-6-download-429243.html");
      logger.error("http://www.oracle.com/technetwork/java/javase/downloads/jce-7-download-432124.html");
      logger.error("The installation instructions should be included in the zip file.");
    }
  }

  public void connect(String host, Integer port, String gameCode, String apiKey)
      throws MobileAuthTimeoutException, MobileAuthBasicException {
    connect(host, port, DEFAULT_CONNECTION_TIMEOUT_SEC, gameCode, apiKey);
  }

  public void connect(String host, Integer port, int connectionTimeoutSec, String gameCode,
      String apiKey) throws MobileAuthTimeoutException, MobileAuthBasicException {

    connect(host, port, connectionTimeoutSec, DEFAULT_CONNECTIONPOOL_SIZE, gameCode, apiKey);
  }

  public void connect(String host, Integer port, int connectionTimeoutSec,
      int connectionPoolSize, String gameCode, String apiKey)
      throws MobileAuthTimeoutException, MobileAuthBasicException {

    // Declared outside the try so the finally block can return the test connection to the pool.
    MobileAuthConnection conn = null;
    assertNotNull("host", host);
    assertNotNull("port", port);
    assertNotNull("gameCode", gameCode);
    assertNotNull("apiKey", apiKey);

    try {

      // One event loop thread per pool slot, so the default size gives 20 threads.
      workerGroup = new NioEventLoopGroup(connectionPoolSize);

      // 1. ConnectionPool을 생성한다.
      GenericObjectPoolConfig config = new GenericObjectPoolConfig();

      config.setBlockWhenExhausted(true); // ObjectPool이 가진 자원이 소진된 경우: true이면 blocking, false이면 Exception(NoSuchElementException)
      config.setMaxIdle(connectionPoolSize); // 유휴 커넥션 수
      config.setMaxTotal(connectionPoolSize); // ObjectPool의 자원으로 할당 할 수 있는 활성 커넥션수
      // For example, 5 seconds becomes 5000 ms; the long literal keeps large second counts from
      // overflowing int.
      config.setMaxWaitMillis(connectionTimeoutSec * 1000L); // maxWaitMills 동안 커넥션을 가져오지 못할 경우 Exception(NoSuchElementException) 발생

      // evicting : 유휴 커넥션이 오랫동안 사용되지 않아서 유휴 커넥션 관리정책에 따라서 종료 된 현상

      config.setTestWhileIdle(true); // 유휴 커넥션 모니터링 여부: true이면 유효성 검사 수행(정책, 주기 등 동일하게 적용), false이면 유효성 검사 Skip
      config.setTestOnBorrow(false); // ObjectPool로 부터 커넥션 가져올 때 유효성 검사 여부: true이면 borrowObject() 호출 시 테스트를 수행
      config.setTestOnReturn(false); // ObjectPool에 커넥션 반환할 때 유효성 검사 여부: true이면 returnObject() 호출 시 테스트를 수행 후 반환.

      /*
        TimeBetweenEvictionRunsMillis : 유휴 커넥션 처리 쓰레드 실행 간격
        MinEvictableIdleTimeMillis: 커넥션이 유휴 상태인걸로 판단되는 최소 대기시간
        SoftMinEvictableIdleTimeMillis: 커넥션이 유휴 상태(+minIdle)인걸로 판단되는 최소 대기시간 -  soft kill
        NumTestsPerEvictionRun: evictor thread에 의해 한번의 실행에서 유효성을 체크할 connection의 수
       */

      // 주기적으로 유휴 커넥션(idle object)의 연결상태를 체크하도록 설정 (유휴 시간에 의한 evict는 하지 않음)
      config.setMinEvictableIdleTimeMillis(-1);
      config.setSoftMinEvictableIdleTimeMillis(-1);
      config.setNumTestsPerEvictionRun(10); // 한번의 eviction run에서 체크할 커넥션 개수
      config.setTimeBetweenEvictionRunsMillis(5000); // evictor thread 실행 간격

      // The factory gets every connection parameter, so each pooled connection opens its own link
      // to host:port with the game code and API key.
      pool = new GenericObjectPool<MobileAuthConnection>(
          new MobileAuthConnectionFactory(workerGroup, host, port, connectionTimeoutSec, gameCode,
              apiKey), config);

      // Exceptions that the pool catches internally, for example during eviction or destroy, would
      // otherwise be dropped; this listener logs them.
      pool.setSwallowedExceptionListener(new SwallowedExceptionListener() {

        @Override
        public void onSwallowException(Exception e) {
          logger.error(e.getMessage(), e);
        }
      });

      // 2. ConnectionPool에서 MobileAuth 서버에 접속 가능한지 테스트 하기위해서
      //    commons-pool에서 Connection을 가져와서 개통 테스트 수행
      conn = pool.borrowObject();
      System.out.println("Connection = " + conn);

    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      throw new MobileAuthBasicException(
          "Exception occured while initializing connection pool.");
    } finally {
      // Returning the test connection leaves it idle in the pool, ready for the first request.
      if (conn != null) {
        pool.returnObject(conn);
      }
    }
  }

  /**
   * Shared null guard; the message names the parameter, e.g. "host should not be null.".
   */
  private void assertNotNull(String name, Object param) throws MobileAuthBasicException {
    if (param == null) {
      throw new MobileAuthBasicException(name + " should not be null.");
    }
  }

  /**
   * Closes the pool first, destroying its idle connections, and then stops the event loop threads;
   * connect must have run, since pool is null until then.
   */
  public void close() {

    pool.close();
    workerGroup
        .shutdownGracefully(10000, 20000, TimeUnit.MICROSECONDS); // gracefully shutdown the event executor(쓰레드 풀 종료)
  }

  public void verifyGameTokenRemote(VerifyGameTokenRequest verifyGameTokenRequest,
      VerifyTokenResponseCallback verifyTokenResponseCallback) throws MobileAuthBasicException {
    assertNotNull("verifyGameTokenRequest", verifyGameTokenRequest);
    assertNotNull("verifyTokenResponseCallback", verifyTokenResponseCallback);

    verifyGameTokenRemote(verifyGameTokenRequest, verifyTokenResponseCallback,
        DEFAULT_REQUEST_TIMEOUT_SEC);
  }

  /**
   * The result reaches the caller only through the callback. If the connection fails while
   * sending, the connection is invalidated and the callback gets VerifyGameTokenResponse.ERROR.
   * Only a failure to obtain a connection is thrown.
   */
  public void verifyGameTokenRemote(VerifyGameTokenRequest verifyGameTokenRequest,
      VerifyTokenResponseCallback verifyTokenResponseCallback, int requestTimeoutSec)
      throws MobileAuthBasicException {
    assertNotNull("verifyGameTokenRequest", verifyGameTokenRequest);
    assertNotNull("verifyTokenResponseCallback", verifyTokenResponseCallback);

    MobileAuthConnection conn = null;
    try {
      conn = getConnection();

      try {
        conn.verifyGameTokenRemote(verifyGameTokenRequest, verifyTokenResponseCallback,
            requestTimeoutSec);
      } catch (Throwable e) {
        logger.error(e.getMessage(), e);
        // Invalidating drops the broken connection so it is not reused. Clearing conn keeps the
        // finally block from also returning it, which the pool would reject.
        pool.invalidateObject(conn);
        conn = null;
        // If invalidateObject itself throws, this callback is skipped and the outer catch reports
        // "Cannot fetch connection" instead.
        verifyTokenResponseCallback.onResponse(verifyGameTokenRequest, VerifyGameTokenResponse.ERROR);
      } finally {
        if (conn != null) {
          pool.returnObject(conn);
        }
      }
    } catch (Exception e) {
      throw new MobileAuthBasicException("Cannot fetch connection", e);
    }
  }

  /**
   * Blocks the calling thread for up to requestTimeoutSec, the same limit handed to the
   * connection, until the callback fires.
   */
  public VerifyGameTokenResponse syncVerifyGameTokenRemote(
      VerifyGameTokenRequest verifyGameTokenRequest, int requestTimeoutSec)
      throws MobileAuthTimeoutException, MobileAuthBasicException {
    assertNotNull("verifyGameTokenRequest", verifyGameTokenRequest);

    // A count of one means that either onResponse or onTimeout releases the wait.
    CountDownLatch latch = new CountDownLatch(1);
    VerifyGameTokenResponseCallbackForSync callback = new VerifyGameTokenResponseCallbackForSync(
        latch);
    // If sending fails, the callback has already received ERROR, so the latch is at zero before
    // the await.
    verifyGameTokenRemote(verifyGameTokenRequest, callback, requestTimeoutSec);
    try {
      boolean isSuccessWithinTimeout = latch.await(requestTimeoutSec, TimeUnit.SECONDS);

      // A timeout reported by the connection, or an await that returns false after
      // requestTimeoutSec (e.g. 5 s with no callback), both end as MobileAuthTimeoutException.
      if (callback.isTimeout() || !isSuccessWithinTimeout) {
        throw new MobileAuthTimeoutException();
      } else {
        return callback.getResponse();
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers can still see it, and returns ERROR instead of
      // throwing.
      Thread.currentThread().interrupt();
      return VerifyGameTokenResponse.ERROR;
    }
  }

  public VerifyGameTokenResponse verifyGameTokenLocal(
      VerifyGameTokenRequest verifyGameTokenRequest) throws MobileAuthBasicException {
    assertNotNull("verifyGameTokenRequest", verifyGameTokenRequest);

    VerifyGameTokenResponse result = new VerifyGameTokenResponse();
    try {
      // Looks up the cipher settings by the request's game code; a game code with no registered
      // settings gives null.
      GameTokenCipherInfo cipherInfo = GameTokenCipherInfoManager.getInstance()
          .getGameToken(verifyGameTokenRequest.getGameCode());

      if (cipherInfo == null) {
        // Thrown inside the try, so the Throwable handler below catches it and it does not
        // propagate. For game code X, the result is ERR_INVALID_DATA_FORMAT with the message
        // "Exception occured during verify game token : Unknown game token: X".
        throw new MobileAuthBasicException(
            "Unknown game token: " + verifyGameTokenRequest.getGameCode());

      } else {
        // The cipher and HMAC types are mapped into GsfCrypoto enums through their getValue
        // strings; a value with no matching constant throws IllegalArgumentException, which
        // becomes ERR_INVALID_DATA_FORMAT.
        GameTokenChecker checker =
            new GameTokenChecker(GsfCrypoto.CipherType.valueOf(cipherInfo.getCipherType().getValue()),
                cipherInfo.getSecretKey(),
                cipherInfo.getIv(), GsfCrypoto.HMACType.valueOf(cipherInfo.getHmacType().getValue()),
                cipherInfo.getSalt());

        // A false result is reported as ERR_INVALID_DATA_FORMAT, with the request's gameCode and
        // playerId in the message.
        if (checker.readGameToken(verifyGameTokenRequest.getGameToken())) {
          GameToken gameToken = convert(checker.getGameTokenInfo());
          // The decoded token is attached even when the ids below do not match.
          result.setGameToken(gameToken);

          logger.debug("gameCode : {}", gameToken.getGameCode());
          logger.debug("playerId : {}", gameToken.getPlayerId());
          // gameCode, playerId check
          if (gameToken.getGameCode().equals(verifyGameTokenRequest.getGameCode())
              && gameToken.getPlayerId().equals(verifyGameTokenRequest.getPlayerId())) {
            result.setResultCode(ResultCode.SUCCESS);
          } else {
            result.setResultCode(ResultCode.ERR_INVALID_GAMECODE_OR_PID);
            result.setResultMessage(new StringBuilder()
                .append("gameCode and playerId are not match with the gameToken: ")
                .append("[Param]gameCode=").append(verifyGameTokenRequest.getGameCode())
                .append(",playerId=").append(verifyGameTokenRequest.getPlayerId())
                .append(", [Token]gameCode=").append(gameToken.getGameCode())
                .append(", playerId=").append(gameToken.getPlayerId()).toString());
          }
        } else {
          result.setResultCode(ResultCode.ERR_INVALID_DATA_FORMAT);
          result.setResultMessage(new StringBuilder()
              .append("gameTokenInfoEncBytes and gameToken.getHmacVal() not matched : ")
              .append("[Param] gameCode=").append(verifyGameTokenRequest.getGameCode())
              .append(",playerId=").append(verifyGameTokenRequest.getPlayerId()).toString());
        }
      }
    } catch (Throwable e) {
      result.setResultCode(ResultCode.ERR_INVALID_DATA_FORMAT);
      result.setResultMessage(new StringBuilder()
          .append("Exception occured during verify game token : ")
          .append(e.getMessage()).toString());
    }

    return result;
  }

  /**
   * 제공되는 CipherKey 설정을 이용하여 decrypted된 byte[] 리턴
   *
   * @param source    byte[] encrypted
   * @param cipherKey CipherKey
   * @return byte[] decrypted
   */
  public byte[] decrypt(byte[] source, CipherKey cipherKey) throws MobileAuthBasicException {
    try {
      // With no key, the same array comes back unchanged; cipher types outside the branches below
      // are also passed through.
      if (cipherKey == null) {
        return source;
      }

      // All three AES types use the same transformation. The length of the secret key selects the
      // strength, and 192 and 256 depend on the JCE restriction the constructor tries to lift.
      if (CipherKey.CipherType.CIPHER_AES_128_CBC.equals(cipherKey.getCipherType()) ||
          CipherKey.CipherType.CIPHER_AES_192_CBC.equals(cipherKey.getCipherType()) ||
          CipherKey.CipherType.CIPHER_AES_256_CBC.equals(cipherKey.getCipherType())) {
        BlockCipher cryptography =
            BlockCipher.getInstance("AES", "CBC", "PKCS5Padding");
        return cryptography.decrypt(cipherKey.getSecretKey(),
            cipherKey.getAesInitVec(),
            source);
      } else if (CipherKey.CipherType.CIPHER_RC4_40.equals(cipherKey.getCipherType()) ||
          CipherKey.CipherType.CIPHER_RC4_128.equals(cipherKey.getCipherType())) {
        // A new RC4 object is built for each call, and decrypt and encrypt use the identical call.
        RC4 rc4 = new RC4(cipherKey.getSecretKey());
        return rc4.rc4(source);
      } else {
        return source;
      }

    } catch (Exception e) {
      // Wraps any cipher failure, keeping its message and cause.
      throw new MobileAuthBasicException(e.getMessage(), e);
    }
  }

  /**
   * 제공되는 CipherKey 설정을 이용하여 encrypted된 byte[] 리턴
   *
   * @param source    byte[] original
   * @param cipherKey CipherKey
   * @return byte[] encrypted
   */
  public byte[] encrypt(byte[] source, CipherKey cipherKey) throws MobileAuthBasicException {
    try {
      if (cipherKey == null) {
        return source;
      }

      if (CipherKey.CipherType.CIPHER_AES_128_CBC.equals(cipherKey.getCipherType()) ||
          CipherKey.CipherType.CIPHER_AES_192_CBC.equals(cipherKey.getCipherType()) ||
          CipherKey.CipherType.CIPHER_AES_256_CBC.equals(cipherKey.getCipherType())) {
        BlockCipher cryptography =
            BlockCipher.getInstance("AES", "CBC", "PKCS5Padding");
        return cryptography.encrypt(cipherKey.getSecretKey(),
            cipherKey.getAesInitVec(),
            source);
      } else if (CipherKey.CipherType.CIPHER_RC4_40.equals(cipherKey.getCipherType()) ||
          CipherKey.CipherType.CIPHER_RC4_128.equals(cipherKey.getCipherType())) {
        RC4 rc4 = new RC4(cipherKey.getSecretKey());
        return rc4.rc4(source);
      } else {
        return source;
      }
    } catch (Exception e) {
      throw new MobileAuthBasicException(e.getMessage(), e);
    }
  }

  /**
   * byte[]를 입력받아 HMac 설정의 알고리즘으로 HASH후 byte[] 리턴
   *
   * @param source byte[] original
   * @param hmac   HMac
   * @return byte[] hashed(byte[])
   */
  public byte[] hash(byte[] source, HMac hmac) throws MobileAuthBasicException {
    if (HMac.HMacType.HMAC_SHA256.equals(hmac.getHmacType())) {
      return Hash.hmacSha256(hmac.getHmacKey(), source);
    } else if (HMac.HMacType.HMAC_SHA1.equals(hmac.getHmacType())) {
      return Hash.hmacSha1(hmac.getHmacKey(), source);
    } else if (HMac.HMacType.HMAC_NONE.equals(hmac.getHmacType())) {
      return source;
    } else {
      throw new MobileAuthBasicException("Invalid Hash Algorithm Exception");
    }
  }

  /**
   * The first borrow waits at most 1000 ms. Each invalid connection is invalidated, with any error
   * only logged, and is replaced by a borrow that uses the pool's configured maxWait. The loop
   * repeats until a valid connection is found or a borrow throws to the caller.
   */
  private MobileAuthConnection getConnection() throws Exception {
    MobileAuthConnection result = pool.borrowObject(1000L);

    do {
      if (!result.isValid()) {
        try {
          pool.invalidateObject(result);
        } catch (Exception e) {
          logger.error(e.getMessage(), e);
        }
        result = pool.borrowObject();
      } else {
        break;
      }
    } while (true);

    return result;
  }

  /**
   * Copies the decoded token fields into the API GameToken. Cipher keys and HMACs are keyed by
   * type, so a repeated type keeps the last entry. The enums are mapped by constant name, and a
   * name with no match throws IllegalArgumentException, which verifyGameTokenLocal's handler
   * catches.
   */
  private static GameToken convert(MobileAuthShare.GameTokenInfo gameToken) {
    GameToken result = new GameToken();

    result.setCreationTime(gameToken.getCreationTime());
    result.setUuid(gameToken.getUuid());
    result.setPlayerId(gameToken.getPlayerId());
    result.setGameCode(gameToken.getGameCode());

    Map<CipherKey.CipherType, CipherKey> cipherKeyMap = new HashMap<CipherKey.CipherType, CipherKey>();
    for (GsfCrypoto.CipherKeyInfo cipherKeyInfo : gameToken.getCipherKeyList()
        .getKeyInfosList()) {

      CipherKey cipherKey = new CipherKey(
          CipherKey.CipherType.valueOf(cipherKeyInfo.getCipherType()
              .name()), cipherKeyInfo.getSecretKey().toByteArray(),
          cipherKeyInfo.getAesInitVec().toByteArray());
      cipherKeyMap.put(cipherKey.getCipherType(), cipherKey);
    }

    Map<HMac.HMacType, HMac> hmacMap = new HashMap<HMac.HMacType, HMac>();
    for (GsfCrypoto.HMACInfo hmacInfo : gameToken.getHmacInfoList().getHmacInfosList()) {
      HMac hmac = new HMac(HMac.HMacType.valueOf(hmacInfo.getHmacType()
          .name()), hmacInfo.getHmacKey().toByteArray());
      hmacMap.put(hmac.getHmacType(), hmac);
    }

    result.setCipherKeyMap(cipherKeyMap);
    result.setHmacMap(hmacMap);

    return result;
  }

  /**
   * Adapts the asynchronous callback for syncVerifyGameTokenRemote. Fields are written by
   * whichever thread calls back and are read after latch.await returns true; countDown
   * happens-before that return, so the values are visible.
   */
  private class VerifyGameTokenResponseCallbackForSync
      implements VerifyTokenResponseCallback {
    private CountDownLatch latch = null;
    private boolean isTimeout = false;
    private VerifyGameTokenResponse response = null;

    private VerifyGameTokenResponseCallbackForSync(CountDownLatch latch) {
      this.latch = latch;
    }

    @Override
    public void onTimeout(VerifyGameTokenRequest request) {
      // If both callbacks fire, isTimeout stays true and the waiting caller reports a timeout even
      // though a response was stored.
      isTimeout = true;
      latch.countDown();
    }

    @Override
    public void onResponse(VerifyGameTokenRequest request,
        VerifyGameTokenResponse verifyGameTokenRes) {
      response = verifyGameTokenRes;
      latch.countDown();
    }

    public boolean isTimeout() {
      return isTimeout;
    }

    public VerifyGameTokenResponse getResponse() {
      return response;
    }
  }
}
