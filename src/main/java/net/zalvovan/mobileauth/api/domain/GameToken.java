/*
 * Bundles the string fields of one game token with its cipher keys and HMAC keys, each map keyed
 * by its type enum and held by the reference passed to the setter. Both maps start null, so the
 * two lookups return null either when no map was set or when it has no entry for the type.
 */
package net.zalvovan.mobileauth.api.domain;

import java.util.Map;

import net.zalvovan.mobileauth.api.domain.CipherKey.CipherType;
import net.zalvovan.mobileauth.api.domain.HMac.HMacType;

public class GameToken {

	/**
	 * Keyed by type, so the map holds at most one key per cipher type.
	 */
	private Map<CipherType, CipherKey> cipherKeyMap = null;
	private Map<HMacType, HMac> hmacMap = null;
	private String creationTime;
	private String uuid;
	private String playerId;
	private String gameCode;

	public String getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(String createTime) {
		this.creationTime = createTime;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getPlayerId() {
		return playerId;
	}

	public void setPlayerId(String playerId) {
		this.playerId = playerId;
	}

	public String getGameCode() {
		return gameCode;
	}

	public void setGameCode(String gameCode) {
		this.gameCode = gameCode;
	}

	public Map<CipherType, CipherKey> getCipherKeyMap() {
		return cipherKeyMap;
	}

	public void setCipherKeyMap(Map<CipherType, CipherKey> cipherKeyMap) {
		this.cipherKeyMap = cipherKeyMap;
	}

	public Map<HMacType, HMac> getHmacMap() {
		return hmacMap;
	}

	public void setHmacMap(Map<HMacType, HMac> hmacMap) {
		this.hmacMap = hmacMap;
	}
	
	public CipherKey getCipherKey(CipherType cipherType){
		if(cipherKeyMap != null){
			return cipherKeyMap.get(cipherType);
		}
		
		return null;
	}
	
	public HMac getHMac(HMacType hmacType){
		if(hmacMap != null){
			return hmacMap.get(hmacType);
		}
		
		return null;
	}
}
