package com.selvonia.masking.internal.mapping;

import com.google.common.io.BaseEncoding;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.IdentityHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption class. AES/CBC/PKCS5Padding encrypt/decrypt helpers with
 * Base64 encoding for string values.
 */
public final class Encryption {
	/** Constants. */
	public static final String ALGORITHM = "AES";
	public static final String MODE = "CBC";
	public static final String PADDING = "PKCS5Padding";
	public static final String TRANSFORMATION = ALGORITHM + "/" + MODE + "/" + PADDING;

	private static final BaseEncoding base64Encode = BaseEncoding.base64();

	/**
	 * CipherMaps to cache initialized ciphers per key array (by identity), so
	 * they are reused across encrypt/decrypt calls.
	 */
	private static IdentityHashMap<byte[], Cipher> encCipherMap = new IdentityHashMap<>();
	private static IdentityHashMap<byte[], Cipher> decCipherMap = new IdentityHashMap<>();

	/** Suppress default constructor for non-instantiability */
	private Encryption() {
		// This throws even when the constructor is reached through reflection.
		throw new RuntimeException("Suppress default constructor for non-instantiability");
	}

	/**
	 * createCipherFromKey.
	 *
	 * @param cipherMode
	 *            cipherMode
	 * @param keyBytes
	 *            keyBytes
	 * @return Cipher
	 * @throws NoSuchAlgorithmException
	 *             NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 *             NoSuchPaddingException
	 * @throws InvalidKeyException
	 *             InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 *             InvalidAlgorithmParameterException
	 */
	private static Cipher createCipherFromKey(int cipherMode, byte[] keyBytes)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException {
		SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, ALGORITHM);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// The IV is a block of zero bytes, so a value encrypted here can only be decrypted by a
		// cipher built the same way from the same key.
		IvParameterSpec ivSpec = new IvParameterSpec(new byte[cipher.getBlockSize()]);
		cipher.init(cipherMode, secretKeySpec, ivSpec);
		return cipher;
	}

	/**
	 * encrypt String value.
	 *
	 * @param value
	 *            Input String value
	 * @param algorithmKey
	 *            Encryption key
	 * @return Base64 encoded encrypted input, or null for null input
	 */
	public static String encrypt(String value, byte[] algorithmKey) {
		if (value == null) {
			return value;
		}
		byte[] encrypted = encrypt(value.getBytes(StandardCharsets.UTF_8), algorithmKey);
		// For example, 16 encrypted bytes encode to 24 Base64 characters.
		return base64Encode.encode(encrypted);
	}

	/**
	 * encrypt the given byte array value.
	 *
	 * @param value
	 *            value
	 * @param algorithmKey
	 *            algorithmKey
	 * @return EncryptedByteArray of the input
	 */
	public static byte[] encrypt(byte[] value, byte[] algorithmKey) {
		byte[] encrypted = null;
		try {
			// The cache is keyed by array identity, so an equal key in a different array builds a
			// new cipher. Entries are never removed, so callers should reuse one key array.
			Cipher encCipher = encCipherMap.get(algorithmKey);
			if (encCipher == null) {
				encCipher = createCipherFromKey(Cipher.ENCRYPT_MODE, algorithmKey);
				encCipherMap.put(algorithmKey, encCipher);
			}
			// doFinal resets the cipher to its initialized state, which lets the cached instance
			// serve the next call. PKCS5 padding always adds 1 to 16 bytes: 5 input bytes give 16
			// output bytes, and 16 give 32.
			encrypted = encCipher.doFinal(value);
		} catch (Exception e) {
			throw new RuntimeException("Failed to encrypt: ", e);
		}

		return encrypted;
	}

	/**
	 * decrypt string.
	 *
	 * @param value
	 *            Input Base64 encoded String value
	 * @param algorithmKey
	 *            Decryption key
	 * @return decrypted String, or the input itself when it is null, blank or "null"
	 */
	public static String decrypt(String value, byte[] algorithmKey) {

		String result = "";
		// Blank input and the literal text "null" in any case are passed back unchanged rather
		// than decoded.
		if ((value == null) || (value.trim().length() == 0) || (value.equalsIgnoreCase("null"))) {
			return value;
		}
		try {
			// Input that is not valid Base64, or that fails padding checks under a different key,
			// ends up in the RuntimeException below.
			byte[] outputBytes = doDecrypt(base64Encode.decode(value), algorithmKey);
			if (outputBytes == null) {
				return value;
			}
			result = new String(outputBytes, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RuntimeException("Failed to decrypt: ", e);
		}

		return result;
	}

	/**
	 * doDecrypt.
	 *
	 * @param encryptValue
	 *            encrypted value
	 * @param algorithmKey
	 *            algorithmKey
	 * @return decrypted value in bytes
	 * @throws NoSuchAlgorithmException
	 *             NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 *             NoSuchPaddingException
	 * @throws InvalidKeyException
	 *             InvalidKeyException
	 * @throws BadPaddingException
	 *             BadPaddingException
	 * @throws IllegalBlockSizeException
	 *             IllegalBlockSizeException
	 * @throws NoSuchProviderException
	 *             NoSuchProviderException
	 * @throws InvalidAlgorithmParameterException
	 *             InvalidAlgorithmParameterException
	 */
	private static byte[] doDecrypt(byte[] encryptValue, byte[] algorithmKey) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException,
			NoSuchProviderException, InvalidAlgorithmParameterException {

		if (encryptValue == null) {
			return encryptValue;
		}

		Cipher decCipher = decCipherMap.get(algorithmKey);
		if (decCipher == null) {
			decCipher = createCipherFromKey(Cipher.DECRYPT_MODE, algorithmKey);
			decCipherMap.put(algorithmKey, decCipher);
		}

		return decCipher.doFinal(encryptValue);
	}
}
