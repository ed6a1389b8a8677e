/*
 * Computes the MD5 digest of a string and returns it as 32 lowercase hex characters. digestHex
 * resets the state and feeds the string's bytes to updateBuffer, which keeps a partial 64-byte
 * block and hands each full block to transform. Padding and the bit length are then fed the same
 * way, which completes the last block. transform runs four groups of sixteen steps through the
 * ffRound to iiRound helpers and adds the result into digestState; md5 builds a new instance for
 * each call.
 */
package unnamed;

public final class Md5Digest
{
	/**
	 * The four 32-bit chaining words, held in longs; only their low 32 bits count, since every
	 * rotation first truncates to int and encodeWords takes bits 0 to 31.
	 */
	private long[] digestState = new long[4];

	/**
	 * Message length in bits, low word first, with overflow carried into the second word.
	 */
	private long[] bitCount = new long[2];

	/**
	 * Bytes of the current block not yet transformed.
	 */
	private byte[] buffer = new byte[64];

	private static final char[] MD5_DIGEST_HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	private static byte[] PADDING = new byte[64];

	// Padding starts with a single set bit followed by zeros
	static
	{
		PADDING[0] = -128;
	}

	private String hexResult;

	/**
	 * Final state as 16 bytes, each word little-endian.
	 */
	private byte[] digestBytes = new byte[16];

	public final String digestHex(final String text)
	{
		this.reset();
		// getBytes uses the platform default encoding, so non-ASCII text can hash differently
		// where the default differs.
		byte[] bytes = text.getBytes();
		this.updateBuffer(bytes, bytes.length);
		byte[] lengthBytes = new byte[8];
		// The length is encoded before padding because updateBuffer adds the padding bytes to
		// bitCount.
		encodeWords(lengthBytes, bitCount, 8);
		int padLength = (int) (bitCount[0] >>> 3) & 63;
		// Padding brings the buffered length to 56 mod 64, leaving room for the 8 length bytes: 3
		// buffered bytes get 53, while 60 get 60 and spill into a second block.
		padLength = padLength >= 56 ? 120 - padLength : 56 - padLength;
		this.updateBuffer(PADDING, padLength);
		this.updateBuffer(lengthBytes, 8);
		encodeWords(digestBytes, digestState, 16);
		hexResult = "";
		for (int i = 0; i < 16; ++i)
		{
			StringBuffer sb = new StringBuffer(String.valueOf(hexResult));
			byte value = digestBytes[i];
			// Each byte gives two hex digits, high nibble first; & 15 drops the sign bits of a
			// negative byte.
			hexResult = sb.append(new String(new char[]{MD5_DIGEST_HEX_DIGITS[value >>> 4 & 15], MD5_DIGEST_HEX_DIGITS[value & 15]})).toString();
		}

		return hexResult;
	}

	public Md5Digest()
	{
		this.reset();
	}

	private void reset()
	{
		bitCount[0] = bitCount[1] = 0L;
		// The standard MD5 starting values of the four chaining words.
		digestState[0] = 1732584193L;
		digestState[1] = 4023233417L;
		digestState[2] = 2562383102L;
		digestState[3] = 271733878L;
	}

	/**
	 * First-group step: F takes bits of c where b is set and of d elsewhere, adds word and
	 * constant, rotates left by shift in 32 bits, then adds b.
	 */
	private long ffRound(final long a, final long b, final long c, final long d, final long word, final long shift, final long constant)
	{
		long sum = a + ((b & c | ~b & d) + word + constant);
		long rotated = (int) sum << (int) shift | (int) sum >>> (int) (32L - shift);
		return rotated + b;
	}

	/**
	 * Second-group step: G takes bits of b where d is set and of c elsewhere, then rotates and
	 * adds b as in ffRound.
	 */
	private long ggRound(final long a, final long b, final long c, final long d, final long word, final long shift, final long constant)
	{
		long sum = a + ((b & d | c & ~d) + word + constant);
		long rotated = (int) sum << (int) shift | (int) sum >>> (int) (32L - shift);
		return rotated + b;
	}

	/**
	 * Third-group step using b ^ c ^ d.
	 */
	private long hhRound(final long a, final long b, final long c, final long d, final long word, final long shift, final long constant)
	{
		long sum = a + ((b ^ c ^ d) + word + constant);
		long rotated = (int) sum << (int) shift | (int) sum >>> (int) (32L - shift);
		return rotated + b;
	}

	/**
	 * Fourth-group step using c ^ (b | ~d).
	 */
	private long iiRound(final long a, final long b, final long c, final long d, final long word, final long shift, final long constant)
	{
		long sum = a + ((c ^ (b | ~d)) + word + constant);
		long rotated = (int) sum << (int) shift | (int) sum >>> (int) (32L - shift);
		return rotated + b;
	}

	private void updateBuffer(final byte[] input, final int length)
	{
		int partLength = 64;
		byte[] block = new byte[64];
		// index is the number of bytes already buffered: bits so far divided by 8, mod 64.
		int index = (int) (bitCount[0] >>> 3) & 63;
		// A sum smaller than the amount added means the low word wrapped, so one is carried into
		// bitCount[1].
		if ((bitCount[0] += (long) (length << 3)) < (long) (length << 3))
		{
			++bitCount[1];
		}

		bitCount[1] += (long) (length >>> 29);
		int offset;
		// partLength becomes the free space left in buffer; if the input fills it, that block is
		// transformed, then whole blocks straight from input. With 10 buffered and 100 new bytes,
		// 54 fill the block and the other 46 go to buffer at 0.
		if (length >= (partLength -= index))
		{
			copyBytes(buffer, input, index, 0, partLength);
			this.transform(buffer);
			for (offset = partLength; offset + 63 < length; offset += 64)
			{
				copyBytes(block, input, 0, offset, 64);
				this.transform(block);
			}

			index = 0;
		}
		else
		{
			offset = 0;
		}

		// The leftover bytes wait in buffer for the next call.
		copyBytes(buffer, input, index, offset, length - offset);
	}

	private static void copyBytes(final byte[] dest, final byte[] src, final int destOffset, final int srcOffset, final int count)
	{
		for (int i = 0; i < count; ++i)
		{
			dest[destOffset + i] = src[srcOffset + i];
		}

	}

	private void transform(final byte[] block)
	{
		long a = digestState[0];
		long b = digestState[1];
		long c = digestState[2];
		long d = digestState[3];
		long[] words = new long[16];
		// Reads the block as sixteen little-endian 32-bit words.
		for (int byteIndex = 0, wordIndex = 0; byteIndex < 64; wordIndex++, byteIndex += 4)
		{
			words[wordIndex] = toUnsigned(block[byteIndex]) | toUnsigned(block[byteIndex + 1]) << 8 | toUnsigned(block[byteIndex + 2]) << 16 | toUnsigned(block[byteIndex + 3]) << 24;
		}

		a = this.ffRound(a, b, c, d, words[0], 7L, 3614090360L);
		d = this.ffRound(d, a, b, c, words[1], 12L, 3905402710L);
		c = this.ffRound(c, d, a, b, words[2], 17L, 606105819L);
		b = this.ffRound(b, c, d, a, words[3], 22L, 3250441966L);
		a = this.ffRound(a, b, c, d, words[4], 7L, 4118548399L);
		d = this.ffRound(d, a, b, c, words[5], 12L, 1200080426L);
		c = this.ffRound(c, d, a, b, words[6], 17L, 2821735955L);
		b = this.ffRound(b, c, d, a, words[7], 22L, 4249261313L);
		a = this.ffRound(a, b, c, d, words[8], 7L, 1770035416L);
		d = this.ffRound(d, a, b, c, words[9], 12L, 2336552879L);
		c = this.ffRound(c, d, a, b, words[10], 17L, 4294925233L);
		b = this.ffRound(b, c, d, a, words[11], 22L, 2304563134L);
		a = this.ffRound(a, b, c, d, words[12], 7L, 1804603682L);
		d = this.ffRound(d, a, b, c, words[13], 12L, 4254626195L);
		c = this.ffRound(c, d, a, b, words[14], 17L, 2792965006L);
		b = this.ffRound(b, c, d, a, words[15], 22L, 1236535329L);
		a = this.ggRound(a, b, c, d, words[1], 5L, 4129170786L);
		d = this.ggRound(d, a, b, c, words[6], 9L, 3225465664L);
		c = this.ggRound(c, d, a, b, words[11], 14L, 643717713L);
		b = this.ggRound(b, c, d, a, words[0], 20L, 3921069994L);
		a = this.ggRound(a, b, c, d, words[5], 5L, 3593408605L);
		d = this.ggRound(d, a, b, c, words[10], 9L, 38016083L);
		c = this.ggRound(c, d, a, b, words[15], 14L, 3634488961L);
		b = this.ggRound(b, c, d, a, words[4], 20L, 3889429448L);
		a = this.ggRound(a, b, c, d, words[9], 5L, 568446438L);
		d = this.ggRound(d, a, b, c, words[14], 9L, 3275163606L);
		c = this.ggRound(c, d, a, b, words[3], 14L, 4107603335L);
		b = this.ggRound(b, c, d, a, words[8], 20L, 1163531501L);
		a = this.ggRound(a, b, c, d, words[13], 5L, 2850285829L);
		d = this.ggRound(d, a, b, c, words[2], 9L, 4243563512L);
		c = this.ggRound(c, d, a, b, words[7], 14L, 1735328473L);
		b = this.ggRound(b, c, d, a, words[12], 20L, 2368359562L);
		a = this.hhRound(a, b, c, d, words[5], 4L, 4294588738L);
		d = this.hhRound(d, a, b, c, words[8], 11L, 2272392833L);
		c = this.hhRound(c, d, a, b, words[11], 16L, 1839030562L);
		b = this.hhRound(b, c, d, a, words[14], 23L, 4259657740L);
		a = this.hhRound(a, b, c, d, words[1], 4L, 2763975236L);
		d = this.hhRound(d, a, b, c, words[4], 11L, 1272893353L);
		c = this.hhRound(c, d, a, b, words[7], 16L, 4139469664L);
		b = this.hhRound(b, c, d, a, words[10], 23L, 3200236656L);
		a = this.hhRound(a, b, c, d, words[13], 4L, 681279174L);
		d = this.hhRound(d, a, b, c, words[0], 11L, 3936430074L);
		c = this.hhRound(c, d, a, b, words[3], 16L, 3572445317L);
		b = this.hhRound(b, c, d, a, words[6], 23L, 76029189L);
		a = this.hhRound(a, b, c, d, words[9], 4L, 3654602809L);
		d = this.hhRound(d, a, b, c, words[12], 11L, 3873151461L);
		c = this.hhRound(c, d, a, b, words[15], 16L, 530742520L);
		b = this.hhRound(b, c, d, a, words[2], 23L, 3299628645L);
		a = this.iiRound(a, b, c, d, words[0], 6L, 4096336452L);
		d = this.iiRound(d, a, b, c, words[7], 10L, 1126891415L);
		c = this.iiRound(c, d, a, b, words[14], 15L, 2878612391L);
		b = this.iiRound(b, c, d, a, words[5], 21L, 4237533241L);
		a = this.iiRound(a, b, c, d, words[12], 6L, 1700485571L);
		d = this.iiRound(d, a, b, c, words[3], 10L, 2399980690L);
		c = this.iiRound(c, d, a, b, words[10], 15L, 4293915773L);
		b = this.iiRound(b, c, d, a, words[1], 21L, 2240044497L);
		a = this.iiRound(a, b, c, d, words[8], 6L, 1873313359L);
		d = this.iiRound(d, a, b, c, words[15], 10L, 4264355552L);
		c = this.iiRound(c, d, a, b, words[6], 15L, 2734768916L);
		b = this.iiRound(b, c, d, a, words[13], 21L, 1309151649L);
		a = this.iiRound(a, b, c, d, words[4], 6L, 4149444226L);
		d = this.iiRound(d, a, b, c, words[11], 10L, 3174756917L);
		c = this.iiRound(c, d, a, b, words[2], 15L, 718787259L);
		b = this.iiRound(b, c, d, a, words[9], 21L, 3951481745L);
		// Adds this block's result into the running state.
		digestState[0] += a;
		digestState[1] += b;
		digestState[2] += c;
		digestState[3] += d;
	}

	/**
	 * Writes each word's low 32 bits as 4 little-endian bytes; length counts bytes, so 8 uses two
	 * words and 16 uses four.
	 */
	private static void encodeWords(final byte[] output, final long[] input, final int length)
	{
		int wordIndex = 0;

		for (int i = 0; i < length; ++wordIndex, i += 4)
		{
			output[i] = (byte) (int) (input[wordIndex] & 255L);
			output[i + 1] = (byte) (int) (input[wordIndex] >>> 8 & 255L);
			output[i + 2] = (byte) (int) (input[wordIndex] >>> 16 & 255L);
			output[i + 3] = (byte) (int) (input[wordIndex] >>> 24 & 255L);
		}

	}

	private static long toUnsigned(final byte value)
	{
		// Maps a signed byte to 0..255, e.g. -128 to 128.
		return value >= 0 ? value : (long) (value & 255);
	}

	public static String md5(final String text)
	{
		return new Md5Digest().digestHex(text);
	}
}
