/*
 * Converts bytes to uppercase hex and back via Commons Codec; null or empty bytes give "",
 * odd-length hex gains a leading zero ("ABC" becomes 0A BC), and invalid hex gives null.
 */
package com.landeria.onepassword.support;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class BinTools {
	public static String bin2hex( final byte [] in) 
	{ 
		if (in == null || in.length == 0) return "";
		
		return new String(Hex.encodeHex(in)).toUpperCase();
	}

	public static byte[] hex2bin( String key )
	{
		if (key == null) {
			key = ""; 
		}
		if ((key.length()  % 2) != 0) {
			key = "0" + key;
		}
		try
		{
			return Hex.decodeHex(key.toCharArray());
		} catch (DecoderException e) {
			return null;
		}
	}

}
