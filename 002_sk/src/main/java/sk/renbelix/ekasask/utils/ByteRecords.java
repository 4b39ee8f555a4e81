/*
 * Keeps string keys mapped to byte arrays and converts the map to and from a flat binary layout.
 * Keys and string values are encoded with the charset fixed at construction. fromBytes replaces
 * all current entries with those it reads, and getString decodes a stored value with the same
 * charset.
 */
package sk.renbelix.ekasask.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public final class ByteRecords {

	public ByteRecords(String charEncoding)throws UnsupportedEncodingException
	{
		charset = Charset.forName(charEncoding);
	}
	
	private Charset charset;
	
	
	public Map<String, byte[]> entries=new HashMap<>();
	
	
	public final void put(String key, String  value){ entries.put(key, value.getBytes(charset));}
	public final void put(String key, byte[] value){entries.put(key, value);}
	
	// each entry is written as a length-prefixed key followed by a length-prefixed value,
	// lengths being little-endian 4-byte ints
	public final byte[] toBytes()throws IOException
	{
		ByteArrayOutputStream b=new ByteArrayOutputStream();
		
		ByteBuffer conv = ByteBuffer.allocate(4);
        
        byte[] d;
        String s;
        int l;
        
        conv.order(ByteOrder.LITTLE_ENDIAN);
        
		// HashMap iteration order is unspecified, so the same entries may be written in any order;
		// fromBytes does not rely on that order.
		for(String k : entries.keySet())
		{
			d=(s=k).getBytes(charset);

			// clear resets the position so the one 4-byte buffer can be refilled, and array then
			// returns exactly those four length bytes.
			conv.clear();
			b.write(conv.putInt((l=d.length)).array());

			b.write(d);
		
			d=entries.get(s);
			l=d.length;
			conv.clear();
			b.write(conv.putInt(l).array());
			
			b.write(d);
		}
		
		return b.toByteArray();
	}
	
	public final void fromBytes(final byte[] data)
	{
		ByteBuffer conv = null;
		entries.clear();
		
		int j=0;
		
		while(j<data.length)
		{
			// Reads the little-endian length at offset j, so bytes 03 00 00 00 give 3; wrap throws
			// IndexOutOfBoundsException when fewer than four bytes remain.
			conv=ByteBuffer.wrap(data,j,4);
			conv.order(ByteOrder.LITTLE_ENDIAN);
			
			int l=conv.getInt();
			j=j+4;
			
			checkLength(data, j, l);
			String key=new String(data,j,l,charset);
			
			j=j+l;
			
			byte[] value;
			
			conv=ByteBuffer.wrap(data,j,4);
            conv.order(ByteOrder.LITTLE_ENDIAN);
			
            l=conv.getInt();
			j=j+4;
			
			checkLength(data, j, l);
			value = new byte [l];
			System.arraycopy( data, j, value, 0, l );
			
			entries.put(key, value);
			j=j+l;
		}
	}
	
	private static void checkLength(final byte[] data, int offset, int length)
	{
		if(length<0 || length>data.length-offset)
			throw new IndexOutOfBoundsException("Invalid record length " + length + " at offset " + offset);
	}
	
	public final String getString(String key){ return entries.containsKey(key)?new String(entries.get(key), charset):null;}
	public final byte[] getBytes(String key){ return entries.get(key);}
	
}
