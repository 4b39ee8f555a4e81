/*
 * Carries the outcome of a read, either a success with a length and etb/etx flags or an error with
 * a raw code and a sub-code mapped through AesCbcCipher.ErrorCode.fromCode. The error flag decides
 * which of these fields count, and isSuccess is its negation. The fields are public, and the
 * no-argument constructor leaves error false, so such an object counts as a success.
 */
package root.else_;

public final class ReadResult
{

	public ReadResult()
	{
	}

	public ReadResult(long length, boolean etb, boolean etx)
	{
		this.length = length;
		this.etb = etb;
		this.etx = etx;
		error = false;
	}

	public ReadResult(byte errorCode, byte errorSubCode, boolean etb, boolean etx)
	{
		this.errorCode = errorCode;
		this.errorSubCode = root.try_.AesCbcCipher.ErrorCode.fromCode(errorSubCode);
		this.etb = false;
		this.etx = etx;
		error = true;
	}

	public final long getLength()
	{
		return length;
	}

	public final boolean isError()
	{
		return error;
	}

	private boolean isEtb()
	{
		return etb;
	}

	public final boolean isEtx()
	{
		return etx;
	}

	public final byte getErrorCode()
	{
		return errorCode;
	}

	public final root.try_.AesCbcCipher.ErrorCode getErrorSubCode()
	{
		return errorSubCode;
	}

	public final String toString()
	{
		// Integer.toHexString sign-extends the byte, so an error code of (byte)0x80 prints as
		// 0xffffff80.
		return (new StringBuilder()).append("ReadResult{length=").append(length).append(", error=").append(error).append(", etb=").append(etb).append(", etx=").append(etx).append(", errorCode=0x").append(Integer.toHexString(errorCode)).append(", errorSubCode=").append(errorSubCode == null ? "" : errorSubCode.toString()).append('}').toString();
	}

	public final boolean isSuccess()
	{
		if(error)
			return false;
		else
			return true;
	}

	public long length;
	public boolean error;
	public byte errorCode;
	public root.try_.AesCbcCipher.ErrorCode errorSubCode;
	private boolean etb;
	public boolean etx;
}
