/*
 * Encodes a byte array as standard Base64 ASCII bytes, using A–Z, a–z, 0–9, '+' and '/' with '='
 * padding. A static initializer fills the lookup tables once. encode then maps each 3-byte group
 * to four table entries and pads a trailing group of one or two bytes.
 */
package app.util;

public final class Base64Encoder {

	private static byte[] decodeTable = new byte[255];

	private static byte[] encodeTable = new byte[64];

	static
	{
		for (int i = 0; i < 255; i ++)
		{
			decodeTable[i] = (byte) -1;
		}

		for (int i = 90; i >= 65; i --)
		{
			decodeTable[i] = (byte) (i - 65);
		}

		for (int i = 122; i >= 97; i --)
		{
			decodeTable[i] = (byte) (i - 97 + 26);
		}

		for (int i = 57; i >= 48; i --)
		{
			decodeTable[i] = (byte) (i - 48 + 52);
		}

		decodeTable[43] = 62;
		decodeTable[47] = 63;

		int i = 0;
		int j;

		for (i = 0; i <= 25; i ++)
		{
			encodeTable[i] = (byte) ('A' + i);
		}
		for (i = 26, j = 0; i <= 51; i ++, j ++)
		{
			encodeTable[i] = (byte) ('a' + j);
		}
		for (i = 52, j = 0; i <= 61; i ++, j ++)
		{
			encodeTable[i] = (byte) ('0' + j);
		}

		encodeTable[62] = '+';
		encodeTable[63] = '/';
	}
	
    public static synchronized byte[] encode(byte[] data)
    {
		if (data == null)
		{
			return null;
		}

		byte[] result = null;

		// Output length is four bytes per started 3-byte group. One byte gives four bytes ending
		// in "==", three bytes give four, and four bytes give eight. An empty array gives an empty
		// result.
		int bits = data.length * 8;
		int remainder = bits % 24;
		int fullGroups = bits / 24;
		boolean addPlaceholder = (remainder != 0);

		if (addPlaceholder)
		{
			result = new byte[(fullGroups + 1) * 4];
		}
		else
		{
			result = new byte[fullGroups * 4];
		}

		int i = 0;
		byte b = 0, b1 = 0, b2 = 0, bb0 = 0, bb1, bb2, bb3;
		for (i = 0; i < fullGroups; i ++)
		{
			b = data[i * 3];
			b1 = data[i * 3 + 1];
			b2 = data[i * 3 + 2];

			bb1 = (byte) (b1 & 0x0F); // 00001111
			bb0 = (byte) (b & 0x03); // 00000011

			// Java bytes are signed, so b >> 2 copies the sign bit into the top bits. The XOR
			// clears the top two bits so the index stays in 0..63; for example, 0xFF gives 63,
			// encoded as '/'.
			bb2 = (byte) ((b & 0x80) == 0 ? b >> 2 : ((b >> 2) ^ 0xC0)); // 11000000
			bb3 = (byte) ((b1 & 0x80) == 0 ? b1 >> 4 : ((b1 >> 4) ^ 0xF0)); // 11110000

			// Example: "Man" (77, 97, 110) yields indexes 19, 22, 5 and 46, giving "TWFu".
			result[i * 4] = encodeTable[bb2];
			result[i * 4 + 1] = encodeTable[bb3 | (bb0 << 4)]; // 11110000 | 00110000
			// The same sign trick for the third byte: the XOR keeps only the two bits shifted down
			// from its top.
			result[i * 4 + 2] = encodeTable[(bb1 << 2) | ((b2 & 0x80) == 0 ? (byte) (b2 >> 6) : (byte) ((b2 >> 6) ^ 0xFC))]; // 00111100 | 00000011
			result[i * 4 + 3] = encodeTable[b2 & 0x3F]; // 00111111;
		}

		// i * 4 is the current write position.
		if (addPlaceholder)
		{
			// A single leftover byte becomes two characters from its 8 bits plus two '=' pads.
			if (remainder == 8) // remainder 8 bit.
			{
				b = data[i * 3];
				bb0 = (byte) (b & 0x03); // 00000011
				bb2 = (byte) ((b & 0x80) == 0 ? b >> 2 : ((b >> 2) ^ 0xC0)); // 11000000
				result[i * 4] = encodeTable[bb2];
				result[i * 4 + 1] = encodeTable[bb0 << 4]; // 00110000
				result[i * 4 + 2] = '=';
				result[i * 4 + 3] = '=';
			}
			else if (remainder == 16) // remainder 16 bit.
			{
				b = data[i * 3];
				b1 = data[i * 3 + 1];

				bb1 = (byte) (b1 & 0x0F); // 00001111
				bb0 = (byte) (b & 0x03); // 00000011

				bb2 = (byte) ((b & 0x80) == 0 ? b >> 2 : ((b >> 2) ^ 0xC0)); // 11000000
				bb3 = (byte) ((b1 & 0x80) == 0 ? b1 >> 4 : ((b1 >> 4) ^ 0xF0)); // 11110000

				result[i * 4] = encodeTable[bb2];
				result[i * 4 + 1] = encodeTable[bb3 | (bb0 << 4)]; // 11110000 | 00110000
				result[i * 4 + 2] = encodeTable[bb1 << 2]; // 00111100
				result[i * 4 + 3] = '=';
			}
		}
		return result;
    }
}
