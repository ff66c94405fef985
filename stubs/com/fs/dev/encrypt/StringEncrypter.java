/*
 * Stand-in for the maker's encryption library: XOR of each char with the key's chars in turn,
 * its own inverse (the line encoding of the working files).
 */
package com.fs.dev.encrypt;

public class StringEncrypter
{
	public static String xorString(String text, String key)
	{
		if (text == null || key == null || key.length() == 0)
			return text;
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++)
			chars[i] = (char)(chars[i] ^ key.charAt(i % key.length()));
		return new String(chars);
	}
}
