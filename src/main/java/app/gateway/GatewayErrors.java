/*
 * Numeric error codes for the gateway, paired with a static table of English texts, plus a nested
 * exception that carries one code. Codes 0 to 44 index the table directly, and codes 50 to 52 are
 * shifted down by five. The exception takes its text from the table, except for
 * gatewayDeniesAccess, where it uses the message given at construction. The table is static and
 * writable, so setErrorMessage changes the text that every later exception reports.
 */
package app.gateway;

public class GatewayErrors {
	public final static int internalError = 0;
	public final static int keyExchangeUnsupported = 1;
	public final static int keyExchangeFailed = 2;
	public final static int algorithmMismatch = 3;
	public final static int keyLengthMismatch = 4;
	public final static int improperCertificate = 5;
	public final static int keyExchangeMessageBad = 6;
	public final static int sendKeyExchangeFailed = 7;
	public final static int receiveKeyExchangeFailed = 8;
	public final static int messageTooShort = 9;
	public final static int unsupportedMessageType = 10;
	public final static int messageSizeError = 11;
	public final static int unsupportedProtocol = 12;
	public final static int unsupportedPublicData = 13;
	public final static int capabilityMismatch = 14;
	public final static int sessionKeyError = 15;
	public final static int sessionKeySizeMismatch = 16;
	public final static int verifyCertificateFailed = 17;
	public final static int encryptionError = 18;
	public final static int decryptError = 19;
	public final static int mediaReadError = 20;
	public final static int mediaWriteError = 21;
	public final static int mediaNotExist = 22;
	public final static int mediaNotLoggedIn = 23;
	public final static int passwordIncorrect = 24;
	public final static int signatureFailed = 25;
	public final static int gatewayDeniesAccess = 26;
	public final static int gatewayAuthFailed = 27;
	public final static int mediaLoginFailed = 28;
	public final static int passwordChangeFailed = 29;
	public final static int noCertificate = 30;
	public final static int certificateStoreError = 31;
	public final static int notImplemented = 32;
	public final static int proxyNoResponse = 33;
	public final static int proxyConnectFailed = 34;
	public final static int proxyNotDefined = 35;
	public final static int fileSetFailed = 36;
	public final static int fileNotFound = 37;
	public final static int recordNotFound = 38;
	public final static int fileWriteError = 39;
	public final static int fileReadError = 40;
	public final static int mediaLoginFailedGeneric = 41;
	public final static int mediaLocked = 42;
	public final static int passwordExpired = 43;
	public final static int passwordTooSmall = 44;
	/**
	 * Codes 50 to 52 do not match their array position: their texts stand at indices 45 to 47,
	 * and getErrorText() looks them up there.
	 */
	public final static int pkcs11LocateError = 50;
	public final static int pkcs11GeneralError = 51;
	public final static int pkcs11Ejected = 52;
	
	/**
	 * Holds 48 texts at indices 0 to 47. Entries are looked up by position, so their order must
	 * stay in step with the code constants above.
	 */
	private static String[] errorMessages = {"Internal Error.",
				"Key Exchange is not supported yet.",
				"Key Exchange failed.",
				"Client don't support the same Key Exchange Algorithm as the Gateway.",
				"Client don't support the same Key lengths as the Gateway.",
				"Improper Gateway certificate.",
				"Key Exchange Message is incorrect.",
				"Failed to send Key Exchange Message to Gateway.",
				"Failed to receive Key Exchange Message from the Gateway.",
				"Key Exchange Message is to short.",
				"Unsupported Key-Exchange Message type.",
				"Key Exchange Message size error.",
				"Unsupported Key-Exchange Protocol.",
				"Unsupported Key-Exchange Cryptographic Public data.",
				"Mismatch with Server Capabilities.",
				"Internal Error creating Session Key.",
				"Mismatch in Session Key Size.",
				"Verify Certifcate Failed.",
				"Internal Error in Encryption.",
				"Internal Error in Decrypt.",
				"Problem in reading Media. Please check if media exist!!!",
				"Problem in writing Media. Please check if media exist!!!",
				"Media is not exist, please insert your media!!!",
				"Can not access media, media not in login state.",
				"Password is incorrect please enter it again!!!",
				"Creating Digital-Signature failed.",
				"Gateway deny your access.",
				"Authenticate Gateway failed.",
				"Login to media failed! please check your password.",
				"Change Password failed! please check your password.",
				"Media does not have a certificate!",
				"Error Storing Certificate!",
				"Not Implemeneted for this media",
				"No Response from Http Proxy",
				"HTTP Proxy: Connection failed",
				"Http Proxy Not Defined",
				"File handler failed to set value",
				"File handler failed to find file",
				"Record not found in file",
				"Error in writing file",
				"Error in reading file",
				"Login to media failed",
				"Media is locked",
				"Media's password expired",
				"Media's password is too small",
				"PKCS11 Media - Locate object problem",
				"PKCS11 Media - General Error",
				"PKCS11 Media - Media Ejected"};
				
	/**
	 * Carries one of the codes above. Callers read getErrorCode for the number, and getErrorText
	 * or formatError for display.
	 */
	static public class GatewayException extends Exception{
		protected int errorCode;
		/**
		 * Replaces the text at raw array index i, not at a code, so the texts for codes 50 to 52
		 * are at 45 to 47. The change is static and seen by every exception. An index outside 0 to
		 * 47 throws ArrayIndexOutOfBoundsException.
		 */
		static public void setErrorMessage(String m,int i){
			errorMessages[i] = new String(m);
		}
		
		/**
		 * Without arguments the code is internalError and there is no message.
		 */
		public GatewayException(){ errorCode = internalError; }						
		/**
		 * A text alone marks the exception as gatewayDeniesAccess, so getErrorText returns this
		 * text instead of the table entry.
		 */
		public GatewayException(String errorText){ super(errorText); errorCode=gatewayDeniesAccess; };
		public GatewayException(String errorText, int reason){ super(errorText); errorCode=reason; };
		public int getErrorCode(){ return errorCode; };
		/**
		 * Only gatewayDeniesAccess returns the message. Every other code reads the table,
		 * subtracting five at pkcs11LocateError and above, so code 52 reads index 47. Codes below
		 * 0 or above 52 throw ArrayIndexOutOfBoundsException.
		 */
		public String getErrorText(){return ((errorCode==gatewayDeniesAccess)?super.getMessage():
			new String(errorMessages[errorCode >= pkcs11LocateError ? errorCode - 5 : errorCode]));}
		/**
		 * Builds "<code> <text>", so code 3 gives "3 Client don't support the same Key Exchange
		 * Algorithm as the Gateway.". For gatewayDeniesAccess the text length goes in between, so
		 * the message "Blocked" gives "26 7 Blocked".
		 */
		public String formatError(){
			Integer errCode = new Integer( getErrorCode() );
			// For gatewayDeniesAccess this first string is only "26 ", and the branch below
			// replaces it.
			String ret = new String(errCode.toString() +" "+((getErrorCode()==gatewayDeniesAccess)?
					"":getErrorText()));
			Integer len = new Integer(getErrorText().length());
			if (getErrorCode()==gatewayDeniesAccess)
				ret = new String(errCode.toString()+" " +len.toString() +" " +
					getErrorText());
			return ret;
			}
	}
}
