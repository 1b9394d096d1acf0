/*
 * Encrypts and decrypts upload payloads with AES/CBC/PKCS7Padding, and wraps a random array with
 * the RSA public key from PublicKeyReader. Encryption takes its IV from bytes 32 to 47 of that
 * random array. Decryption increments the given IV by one through getChangedIV, so the two
 * directions use different IVs. Encrypted output is Base64 with no line wrapping, and every public
 * method returns null on failure.
 */
package com.sec.knox.switcher.uploadmanager;

import android.util.Base64;
import android.util.Log;

import com.sec.knox.switcher.knoxusage.KnoxUsageMonitorService;
import com.sec.knox.switcher.knoxusage.KnoxUsageUtils;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecureDataGenerator {
	
	/**
	 * decrypt256 returns null on failure; new String(null) then throws, the exception is caught,
	 * and the result stays null.
	 */
	public String getDecryptedNetworkData(String cryptoData, IvParameterSpec ivParameterSpec, Key inKey) {
		String result = null;
		try {
			byte[] receivedData = Base64.decode(cryptoData.getBytes(), Base64.NO_WRAP);
			//AES-256 Decryption
			byte[] msgArr = decrypt256(inKey, ivParameterSpec, receivedData);
			result = new String(msgArr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private byte[] encrypt256(Key inKey, IvParameterSpec ivParameterSpec, byte[] plainData) {
		byte[] ciphertext = null;
		try {
			// The AES variant follows the length of inKey.getEncoded(): 32 bytes gives AES-256,
			// and the same rebuilding is done in decrypt256.
			SecretKeySpec ks = new SecretKeySpec(inKey.getEncoded(), inKey.getAlgorithm());
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			
			cipher.init(Cipher.ENCRYPT_MODE, ks, ivParameterSpec);
			ciphertext = cipher.doFinal(plainData);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}

		return ciphertext;
	}

	private byte[] decrypt256(Key inKey, IvParameterSpec ivParameterSpec, byte[] cipherData) {
		byte[] plainData = null;
		try {			
			SecretKeySpec ks = new SecretKeySpec(inKey.getEncoded(), inKey.getAlgorithm());
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			
			// Decryption runs with the incremented IV, never the one passed in, so senders must
			// encrypt with IV + 1.
			IvParameterSpec changedIvParameterSpec = getChangedIV(ivParameterSpec);
			cipher.init(Cipher.DECRYPT_MODE, ks, changedIvParameterSpec);
			
			plainData = cipher.doFinal(cipherData);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}

		return plainData;		
	}
	
	private IvParameterSpec getChangedIV(IvParameterSpec ivParameterSpec) {
		Log.i("KnoxUsageLogPro", "getChangedIV :src:" + ivParameterSpec.getIV().toString());
		
		// add one to the IV read as a signed big-endian number, then fit it back into 16 bytes
		BigInteger bigIV = new BigInteger(ivParameterSpec.getIV()).add(new BigInteger("1"));
		// For example, sixteen 0x00 bytes plus one give {0x01}, which is copied right-aligned into
		// fifteen zeros followed by 0x01. Sixteen 0xFF bytes read as -1, so adding one gives
		// {0x00} and the IV becomes all zeros.
		byte[] srcIV = bigIV.toByteArray();
		byte[] dstIV = new byte[16];
		if (srcIV.length <= dstIV.length) {
			System.arraycopy(srcIV, 0, dstIV, dstIV.length - srcIV.length, srcIV.length);
		}
		else {
			// Reached only when the sum needs 17 bytes: 7F FF…FF becomes 00 80 00…00, and the
			// first 16 of those bytes are kept.
			System.arraycopy(srcIV, 0, dstIV, 0, dstIV.length);
		}
		IvParameterSpec changedIVParameterSpec = new IvParameterSpec(dstIV);
		
		Log.i("KnoxUsageLogPro","getChangedIV :src:" + changedIVParameterSpec.getIV().toString());
		return changedIVParameterSpec;
	}

	/**
	 * The random array is encrypted under RSA PKCS#1 v1.5 with the prod or qa key, chosen by ship
	 * mode. A 2048-bit key accepts at most 245 input bytes.
	 */
	public String getEncryptedAESSessionKey(byte[] randomarray, Constants.PUBSerialNumber pubNum) {
		String result = null;
		try {
			PublicKey publicKey = PublicKeyReader.getKey(KnoxUsageUtils.isProductShip(KnoxUsageMonitorService.getContext()));
			if (publicKey == null) {
				KnoxLog.d("getEncryptedAESSessionKey : publicKey is null");
				return null;
			}
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			byte[] encryptedPassword = cipher.doFinal(randomarray);
			ByteBuffer bf = ByteBuffer.allocate(encryptedPassword.length);
			bf.put(encryptedPassword);
			result = new String(Base64.encode(bf.array(), Base64.NO_WRAP));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getEncryptedNetworkData(String plainText, Key inKey, byte[] randomarray) {
		String result = null;
		try {
			//AES-256 Encryption
			byte[] bOutData = encrypt256(inKey, new IvParameterSpec(randomarray, 32, 16), plainText.getBytes());
			
			result = Base64.encodeToString(bOutData, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
