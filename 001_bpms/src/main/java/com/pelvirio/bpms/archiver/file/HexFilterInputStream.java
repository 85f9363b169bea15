package com.pelvirio.bpms.archiver.file;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Each source byte becomes two lowercase hex characters, high nibble first: 0x3A gives '3', 'a'.
 * In DECODE mode each two hex characters of the source give back one byte.
 */
public class HexFilterInputStream extends FilterInputStream {

	public enum Mode {
		ENCODE, DECODE
	}

	public Mode mode = Mode.ENCODE;

	// 0-9a-fの文字の集合
	private static final char[] hexChar = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	/**
	 * Holds the pending low-nibble character between calls; -1 when none is pending.
	 */
	int fragmentBuffer = -1;;

	/**
	 * 新しいフィルタ入力ストリームを作成します
	 * 
	 * @param in
	 *            フィルタの元になる入力ストリーム (親ストリーム)
	 */
	public HexFilterInputStream(InputStream in) {
		super(in);
	}

	public HexFilterInputStream(InputStream in, Mode mode) {
		this(in);
		this.mode = mode;
	}

	/**
	 * 
	 * read(byte[] xbuf) 以外の文字数を取得してもらえないので、親ストリームと同じ文字数を設定する
	 * @return 親ストリームの文字数
	 * @throws IOException
	 */
	public int available() throws IOException {
		// This is the source byte count, which is half the number of encoded characters it can
		// yield.
		return in.available();
	}

	public int read() throws IOException {
		switch (mode) {
		case ENCODE:
			return readEncode();
		case DECODE:
			return readDecode();
		default:
			throw new IOException("サポートされていない変換モード:" + mode);
		}
	}

	public int readEncode() throws IOException {
		if (fragmentBuffer >= 0) {
			int value = fragmentBuffer;
			fragmentBuffer = -1;
			return value;
		}
		int value = in.read();
		if (value == -1) {
			return -1;
		}
		fragmentBuffer = hexChar[value & 0x0F];
		// in.read() returns 0–255, so value >> 4 stays within 0–15.
		return hexChar[value >> 4];
	}

	public int readDecode() throws IOException {
		// Two hex characters, high nibble first, give one byte: '3', 'a' gives 0x3A.
		int high = in.read();
		int low = in.read();
		if (high == -1 || low == -1) {
			return -1;
		}
		return Character.digit(high, 16) << 4 | Character.digit(low, 16);
	}

	/**
	 * 入力ストリームから、バイト配列xbuff に文字の読み取りを行います。バイト配列の start番要素から最大len個までにデータを格納します。
	 * 
	 * @param xbuff
	 *            読み取りバッファ
	 * @param start
	 *            格納を始める位置
	 * @param len
	 *            格納する最大の文字数
	 * @return 読み取った文字の数 ／ 最後まで到達した場合は-1を返す
	 * @throws IOException
	 */
	@Override
	public int read(byte[] xbuff, int start, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (mode == Mode.DECODE) {
			int count = 0;
			int c;
			while (count < len && (c = readDecode()) != -1) {
				xbuff[start + count++] = (byte) c;
			}
			return count == 0 ? -1 : count;
		}
		int returnByte = 0;
		if (fragmentBuffer >= 0) {
			xbuff[start++] = (byte) read();
			len--;
			fragmentBuffer = -1;
			returnByte++;
		}

		// Stops when fewer than two slots remain, so a byte's two characters are never split
		// across calls here.
		while (len >= 2) {
			int xbyte = in.read();
			if (xbyte == -1) {
				break;
			}
			xbuff[start++] = (byte) hexChar[xbyte >> 4];
			xbuff[start++] = (byte) hexChar[xbyte & 0x0f];
			len -= 2;
			returnByte += 2;
		}
		if (len == 1 && returnByte == 0) {
			int c = read();
			if (c == -1) {
				return -1;
			}
			xbuff[start] = (byte) c;
			return 1;
		}
		// Returns -1 only when nothing was written.
		if (returnByte == 0) {
			return -1;
		}
		return returnByte;
	}

	@Override
	public long skip(long n) throws IOException {
		return 0;
	}

	public int read(byte[] xbuff) throws IOException {
		return read(xbuff, 0, xbuff.length);
	}

}
