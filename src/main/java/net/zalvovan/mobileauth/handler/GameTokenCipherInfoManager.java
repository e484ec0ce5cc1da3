/*
 * Process-wide registry of cipher settings keyed by game code, held in one eagerly created
 * instance reached through getInstance. Storing again under a code replaces the earlier entry, and
 * looking up an unknown code returns null.
 */
package net.zalvovan.mobileauth.handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameTokenCipherInfoManager {

    private static GameTokenCipherInfoManager INSTANCE = new GameTokenCipherInfoManager();

    private Map<String, GameTokenCipherInfo> gameTokenCipherInfoMap = new ConcurrentHashMap<>();

    private GameTokenCipherInfoManager() {

    }

    public static GameTokenCipherInfoManager getInstance() {
        return INSTANCE;
    }

    public void putGameToken(String gameCode, GameTokenCipherInfo info) {
        gameTokenCipherInfoMap.put(gameCode, info);
    }

    public GameTokenCipherInfo getGameToken(String gameCode) {
        return gameTokenCipherInfoMap.get(gameCode);
    }

}
