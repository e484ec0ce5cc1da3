package net.zalvovan.mobileauth.api.domain;

/**
 * A result of game token verification.<br>
 * The VerifyGameTokenResponse Class is used when the {@link net.zalvovan.mobileauth.api.event.VerifyTokenResponseCallback} queries request onResponse(VerifyGameTokenRequest, VerifyGameTokenResponse)
 * 
 *
 */
public class VerifyGameTokenResponse {

	/**
	 * Error response with {@link ResultCode#ERR_SYSTEM}
	 * 
	 * @see #getResultCode()
	 * @see #getResultMessage()
	 */
	public static final VerifyGameTokenResponse ERROR = new VerifyGameTokenResponse(ResultCode.ERR_SYSTEM);
	
        private ResultCode resultCode;
        private String resultMessage = null;
        GameToken gameToken = null;

		public VerifyGameTokenResponse() {
			
		}

		/**
		 * @param resultCode Result code
		 */
		public VerifyGameTokenResponse(ResultCode resultCode){
			this.resultCode = resultCode;
		}

		 /**
         * Get result message of game token verification.<br>
         * 
         * @return result message of game token verification.
         */
		public String getResultMessage() {
			return resultMessage;
		}
		
		/**
		 * Get game token of the verification.<br>
		 * 
		 * @return game token of the verification.
		 */
		public GameToken getGameToken() {
			return gameToken;
		}
		public void setGameToken(GameToken gameToken) {
			this.gameToken = gameToken;
		}

		public void setResultMessage(String resultMessage) {
			this.resultMessage = resultMessage;
		}

		public ResultCode getResultCode() {
			return resultCode;
		}

		public void setResultCode(ResultCode resultCode) {
			this.resultCode = resultCode;
		}
}
