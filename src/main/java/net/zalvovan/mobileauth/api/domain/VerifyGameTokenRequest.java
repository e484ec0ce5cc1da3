package net.zalvovan.mobileauth.api.domain;

/**
 * A request of game token verification.<br>
 * The game token is the hex string the player received.
 * 
 *
 */
public class VerifyGameTokenRequest implements MobileAuthRequest {

	private String gameCode;
	private String playerId;
	private String gameToken;

	public VerifyGameTokenRequest(String gameCode, String playerId, String gameToken) {
		this.gameCode = gameCode;
		this.playerId = playerId;
		this.gameToken = gameToken;
	}

	public String getGameCode() {
		return gameCode;
	}

	public String getPlayerId() {
		return playerId;
	}

	public String getGameToken() {
		return gameToken;
	}
}
