/*
 * Decrypts license payloads with a bundled RSA public key, working on fixed 128-byte blocks
 * chained by XOR with the previous ciphertext block. The static initializer reads the key once
 * from a hex resource. If loading fails the key stays empty and every decode call fails. The
 * public decode wraps any failure in IllegalArgumentException, which CodeProcessor turns into a
 * license error.
 */
package com.pelvirio.bpms.core.license;

import com.pelvirio.bpms.util.ResourceUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RsaCipher {
	private static final Logger log = LoggerFactory.getLogger(RsaCipher.class);
	/**
	 * Stays empty until loadPublicKey succeeds.
	 */
	protected static byte[] publicKeyBytes;
	/**
	 * 117 is 11 bytes less than the 128-byte encrypted block, leaving room for the padding the RSA
	 * cipher adds.
	 */
	private static final int PLAIN_BLOCK_LENGTH;
	private static final int ENCRYPTED_BLOCK_LENGTH;
	static {
		publicKeyBytes = new byte[0];
		PLAIN_BLOCK_LENGTH = 117;
		ENCRYPTED_BLOCK_LENGTH = 128;
		// Must run after the assignments above, because it overwrites publicKeyBytes; in the
		// reverse order the loaded key would be reset to empty.
		loadPublicKey();
	}

	private static byte[] encode(byte[] src, Key key) throws Exception {
		int length = src.length;
		int pos = 0;
		int destpos = 0;
		// One 128-byte output block for each started 117-byte input block: 250 bytes need
		// ceil(250/117) = 3 blocks, so 384 bytes.
		byte[] result = new byte[(int) (Math.ceil(length
				/ (double) PLAIN_BLOCK_LENGTH)
				* ENCRYPTED_BLOCK_LENGTH)];
		byte[] prebuf = new byte[ENCRYPTED_BLOCK_LENGTH];
		ByteArrayOutputStream bo = new ByteArrayOutputStream();

		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.ENCRYPT_MODE, key);

		while (pos < length) {
			int copyBytes = Math.min(PLAIN_BLOCK_LENGTH, length - pos);

			// XORs the plaintext into the previous ciphertext block (zeros at first), so each
			// block depends on the one before it.
			xor(prebuf, 0, src, pos, copyBytes);

			byte[] postbuf = cipher.doFinal(prebuf, 0, copyBytes);

			System.arraycopy(postbuf, 0, result, destpos, postbuf.length);
			destpos += postbuf.length;

			bo.write(postbuf);

			// The new ciphertext block becomes the chaining value for the next plaintext block.
			prebuf = postbuf;

			pos += copyBytes;
		}
		return result;
	}

	private static byte[] decode(byte[] src, Key key)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException {
		int length = src.length;
		int pos = 0;
		byte[] prebuf = new byte[ENCRYPTED_BLOCK_LENGTH];
		ByteArrayOutputStream bo = new ByteArrayOutputStream();

		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.DECRYPT_MODE, key);

		while (pos < length) {
			int copyBytes = Math.min(ENCRYPTED_BLOCK_LENGTH, length - pos);

			// Each 128-byte block is decrypted on its own and yields at most 117 bytes.
			byte[] postbuf = cipher.doFinal(src, pos, copyBytes);

			// Undoes the encode-side chaining by XORing with the previous ciphertext block, which
			// is all zeros for the first block.
			xor(prebuf, 0, postbuf, 0, postbuf.length);

			bo.write(prebuf, 0, postbuf.length);

			// Saves this block's ciphertext as the next chaining value. This must come after the
			// write, because prebuf holds the recovered plaintext until then.
			System.arraycopy(src, pos, prebuf, 0, copyBytes);

			pos += copyBytes;
		}
		byte[] result = new byte[bo.size()];
		System.arraycopy(bo.toByteArray(), 0, result, 0, result.length);

		return result;
	}

	private static void xor(byte[] src, int srcOffset, byte[] filter,
			int filterOffset, int length) {
		for (int i = 0; i < length; i++) {
			// Stops early rather than reading past either array.
			if (srcOffset + i >= src.length
					|| filterOffset + i >= filter.length) {
				return;
			}
			src[srcOffset + i] = (byte) (src[srcOffset + i] ^ filter[filterOffset
					+ i]);
		}
	}

	public byte[] decode(byte[] src) {
		try {
			// Rebuilt from publicKeyBytes on every call; an empty key array fails here and ends up
			// in the catch.
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(publicKeyBytes));

			return decode(src, publicKey);

		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid license code");
		}
	}

	private static void loadPublicKey() {
		try {
			// The resource holds the key as hex text, possibly split over several lines.
			InputStream input = new ResourceUtils().readFileAsStream("key/public");

			if (input == null) {
				log.error("preset public key not found");
				return;
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					input, "UTF-8"));

			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// readLine drops the line breaks, so wrapedHex2byte sees one long line.
				sb.append(line);
			}
			publicKeyBytes = Utils.wrapedHex2byte(sb.toString());

			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Logs the MD5 digest of the key bytes rather than the key itself.
			byte[] hash = digest.digest(publicKeyBytes);
			log.info("load public key: (hash) "
					+ Utils.byte2hex(hash));
		} catch (Exception e) {
			log.error("error occured while load the preset public key", e);
		}
	}
}
