/*
 * Converts between byte arrays and lowercase hex strings, two digits per byte.
 */
package dev.jalnora.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ByteUtils {
	
	public static final String toHexString(byte[] value) {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<value.length; i++) {
			byte b = value[i];
			
			// Negative bytes format as their unsigned value, e.g. -1 gives "ff".
			sb.append(String.format("%02x", b));
		}
		
		return sb.toString();	
	}
	
	public static final byte[] toBytes(String hexString) throws NumberFormatException {
		int len = hexString.length();
		if (len % 2 == 1) {
			throw new NumberFormatException("This is not hex string.");
		}
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		for (int i=0; i<len/2; i++) {
			// Each pair is parsed as hex and masked to one byte, e.g. "ff" gives 255, then -1. A
			// non-hex pair throws NumberFormatException, and an empty string gives an empty array.
			byte value = (byte) (0xff & Integer.decode("0x" + hexString.substring(i*2,i*2+2)));
			bos.write(value);
		}
		
		byte[] bytes = bos.toByteArray();
		try {
			bos.close();
		} catch (IOException e) { }
		return bytes;
	}
	
}
