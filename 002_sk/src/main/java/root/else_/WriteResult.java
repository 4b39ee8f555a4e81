/*
 * Reads a device reply: the first byte becomes code and a second byte, if present, becomes
 * errorCode via fromCode. A null or empty reply gives code -1 with ErrorCode.Unknown. A one-byte
 * reply leaves errorCode null, which toString prints as empty. Because the byte is sign-extended,
 * a first byte of 0xFF also yields -1.
 */
package root.else_;

public final class WriteResult
{

	public WriteResult(byte result[])
	{
		if(result == null || result.length == 0)
		{
			code = -1;
			errorCode = root.try_.AesCbcCipher.ErrorCode.Unknown;
		} else
		{
			code = result[0];
			if(result.length > 1)
				errorCode = root.try_.AesCbcCipher.ErrorCode.fromCode(result[1]);
		}
	}

	/**
	 * Only codes 6 and 3 count as accepted.
	 */
	public final boolean isAccepted()
	{
		if(code == CODE_6 || code == CODE_3)
			return true;
		else
			return false;
	}

	public final int getCode()
	{
		return code;
	}

	private void setCode(int code)
	{
		this.code = code;
	}

	public final root.try_.AesCbcCipher.ErrorCode getErrorCode()
	{
		return errorCode;
	}

	private void setErrorCode(root.try_.AesCbcCipher.ErrorCode errorCode)
	{
		this.errorCode = errorCode;
	}

	public final String toString()
	{
		return (new StringBuilder()).append("WriteResult{code=0x").append(Integer.toHexString(code)).append(", errorCode=").append(errorCode == null ? "" : errorCode.toString()).append('}').toString();
	}

	public int code;
	public root.try_.AesCbcCipher.ErrorCode errorCode;
	private static int CODE_6 = 6;
	private static int CODE_3 = 3;
	private static int CODE_21 = 21;
	private static int CODE_MINUS_1 = -1;

}
