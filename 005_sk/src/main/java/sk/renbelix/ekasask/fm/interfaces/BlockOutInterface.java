/*
 * Contract that takes a byte block with a boolean flag and returns a byte result.
 */
package sk.renbelix.ekasask.fm.interfaces;

public interface BlockOutInterface
{
	public byte block(byte[] block, boolean uprav);
}
