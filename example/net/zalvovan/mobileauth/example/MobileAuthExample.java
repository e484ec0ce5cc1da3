/*
 * Drives the connector through a full session in the order it needs: connect first, then verify
 * one request three ways (by callback, blocking and locally). Only when the local check yields a
 * token does it use that token's keys for an encrypt and decrypt round trip and an HMAC. The
 * callback path is made blocking by a one-count latch that either callback releases. Any
 * MobileAuthException ends the run with its message, and the finally block closes the connector on
 * every path out of the try.
 */
package net.zalvovan.mobileauth.example;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.zalvovan.mobileauth.api.MobileAuthConnector;
import net.zalvovan.mobileauth.api.MobileAuthException;
import net.zalvovan.mobileauth.api.domain.CipherKey;
import net.zalvovan.mobileauth.api.domain.GameToken;
import net.zalvovan.mobileauth.api.domain.HMac;
import net.zalvovan.mobileauth.api.domain.VerifyGameTokenRequest;
import net.zalvovan.mobileauth.api.domain.VerifyGameTokenResponse;
import net.zalvovan.mobileauth.api.event.VerifyTokenResponseCallback;
import net.zalvovan.module.crypto.CryptoUtil;

/**
 * The library as a game server uses it: connects to the mobile auth server, verifies a
 * player's game token remotely (async and sync) and locally, then encrypts, decrypts and
 * hashes a text with the keys that the verified token carries.
 *
 * Usage: MobileAuthExample host port gameCode apiKey playerId gameToken
 */
public class MobileAuthExample {

    public static void main(String[] args) throws Exception {
        // Exactly six arguments are taken; any other count prints the usage line and exits with
        // status 2 before anything is connected.
        if (args.length != 6) {
            System.err.println("Usage: MobileAuthExample host port gameCode apiKey playerId gameToken");
            System.exit(2);
        }
        // The request uses arguments 2, 4 and 5; the API key in argument 3 goes only to connect.
        VerifyGameTokenRequest request = new VerifyGameTokenRequest(args[2], args[4], args[5]);

        MobileAuthConnector connector = new MobileAuthConnector();
        try {
            // A non-numeric port makes Integer.valueOf throw NumberFormatException, which is not a
            // MobileAuthException, so it leaves main, though finally still closes the connector.
            connector.connect(args[0], Integer.valueOf(args[1]), args[2], args[3]);

            final CountDownLatch answered = new CountDownLatch(1);
            connector.verifyGameTokenRemote(request, new VerifyTokenResponseCallback() {
                @Override
                public void onResponse(VerifyGameTokenRequest request, VerifyGameTokenResponse response) {
                    System.out.println("verifyGameTokenRemote: " + describe(response));
                    answered.countDown();
                }

                @Override
                public void onTimeout(VerifyGameTokenRequest request) {
                    System.out.println("verifyGameTokenRemote: timed out");
                    answered.countDown();
                }
            });
            // The await result is ignored, so after 10 seconds without either callback the run
            // goes on to the blocking check anyway.
            answered.await(10, TimeUnit.SECONDS);

            System.out.println("syncVerifyGameTokenRemote: " + describe(connector.syncVerifyGameTokenRemote(request, 5)));

            VerifyGameTokenResponse local = connector.verifyGameTokenLocal(request);
            System.out.println("verifyGameTokenLocal: " + describe(local));

            // getGameToken is null when verification failed, and the crypto steps are then
            // skipped.
            GameToken gameToken = local.getGameToken();
            if (gameToken != null) {
                byte[] text = "hello, player".getBytes(StandardCharsets.UTF_8);
                CipherKey aesKey = gameToken.getCipherKey(CipherKey.CipherType.CIPHER_AES_128_CBC);
                // Encrypt and decrypt use the same CipherKey, so the printed decryption gives back
                // the original text.
                byte[] encrypted = connector.encrypt(text, aesKey);
                System.out.println("encrypted with AES-128-CBC: " + CryptoUtil.bytes2Hex(encrypted));
                System.out.println("decrypted: " + new String(connector.decrypt(encrypted, aesKey), StandardCharsets.UTF_8));
                byte[] hash = connector.hash(text, gameToken.getHMac(HMac.HMacType.HMAC_SHA256));
                System.out.println("HMAC-SHA256: " + CryptoUtil.bytes2Hex(hash));
            }
        } catch (MobileAuthException e) {
            System.out.println("failed: " + e.getMessage());
        } finally {
            connector.close();
        }
    }

    private static String describe(VerifyGameTokenResponse response) {
        // Gives the result code with its message in parentheses, adding the token's game code and
        // player id only when a token came back.
        StringBuilder result = new StringBuilder().append(response.getResultCode())
                .append(" (").append(response.getResultMessage()).append(")");
        if (response.getGameToken() != null) {
            result.append(", token of gameCode=").append(response.getGameToken().getGameCode())
                    .append(", playerId=").append(response.getGameToken().getPlayerId());
        }
        return result.toString();
    }
}
