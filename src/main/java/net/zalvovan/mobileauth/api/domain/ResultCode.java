package net.zalvovan.mobileauth.api.domain;

public enum ResultCode {
    
    /**
     * 0 - success
     */
    SUCCESS(0),
    /**
     * 1 - session errors
     */
    ERR_SESSION(1),
    /**
     * 2 - protocol errors
     */
    ERR_PROTOCOL(2),
    /**
     * 3 - system errors
     */
    ERR_SYSTEM(3),
    /**
     * 4 - invalid data format
     */
    ERR_INVALID_DATA_FORMAT(4),
    /**
     * 5 - game token does not exist
     */
    ERR_NOT_EXIST_GAMETOKEN(5),
    /**
     * 6 - game token is not the latest one
     */
    ERR_NOT_LATEST_GAMETOKEN(6),
    /**
     * 10 - invalid game code or player id
     */
    ERR_INVALID_GAMECODE_OR_PID(10);
    
    /**
     * number value of resultcode
     */
    private int value;
    
    /**
     * ResultCode's constructor
     * @param value : number value of resultcode
     */
    private ResultCode(int value) {
        this.value = value;
    }
    
    /**
     * Get integer value of resultcode
     * @return number value of resultcode
     */
    public int getValue() {
        return this.value;
    }
    /**
     * valueOf to matching ResultCode to int value
     * @param value : number value of resultcode
     * @return matching ResultCode, or null if none matches
     */
    public static ResultCode valueOf(int value){
        for (ResultCode resultCode : ResultCode.values()) {
            if(resultCode.getValue() == value){
                return resultCode;
            }
        }
        return null;
    }
}
