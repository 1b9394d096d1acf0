/*
 * Loads the RSA public key used by the upload channel. The ship-mode flag chooses one of two asset
 * files under certificates/, and the Base64 body between its PEM markers is extracted. That body
 * is decoded and AES-decrypted with the secret from SecureKeyLoader, and the result is
 * Base64-decoded again into an X.509 RSA key. getPublicKey assigns the static cipher before
 * getDecryptedKey uses it, so that order must be kept. A null from getBaseTable yields a null key,
 * while other failures are thrown to the caller.
 */
package com.sec.knox.switcher.uploadmanager;

import android.content.res.AssetManager;
import android.util.Base64;
import android.util.Log;

import com.sec.knox.switcher.knoxusage.KnoxUsageMonitorService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("unused")
public class PublicKeyReader {

	public PublicKeyReader(){
		
	}
	/**
	 * true selects the prod key name and false the qa one; getPublicKey maps each name to an asset
	 * file.
	 */
	public static PublicKey getKey(boolean bShipMode) throws Exception {
		PublicKey publicKey = null;
		if(bShipMode){
			publicKey = getPublicKey("prodknoxusagetyrfinger");
		}else{
			publicKey = getPublicKey("qaknoxusagetyrfinger");
		}  
		return publicKey;
	}
	
	private static PublicKey getPublicKey(String keyname) throws Exception {
		PublicKey publicKey = null;
		String baseTableString;
		// Any name other than the qa one, compared without regard to case, reads the prod file.
		if ("qaknoxusagetyrfinger".equalsIgnoreCase(keyname)) {
			baseTableString = getBaseTable("knoxlog-cloud-qa");
		} else {
			baseTableString = getBaseTable("knoxlog-cloud-prod");
		}
		// getBaseTable returns null only when opening or reading the asset throws; an empty asset
		// gives an empty string, not null.
		if (baseTableString == null) {			
			return null;
		}else{
			String strTyrfingr = SecureKeyLoader.getTyrfingr();
			// The secret's bytes in the default charset are used directly as the AES key, so their
			// length must be 16, 24 or 32. A null secret throws here and the exception leaves
			// getKey.
			SecretKey secretKey = new SecretKeySpec(strTyrfingr.getBytes(), "AES");
			// Stored in the static field because getDecryptedKey reads it from there. Plain "AES"
			// leaves the mode and padding to the provider's defaults.
			cipher = Cipher.getInstance("AES");
			
			String pubKey = getDecryptedKey(baseTableString, secretKey);
			// The decrypted text is itself Base64; decoding it gives the DER bytes the X.509 spec
			// expects.
			byte[] byteKey = Base64.decode(pubKey.getBytes(), Base64.DEFAULT);
			
			X509EncodedKeySpec X509publicKey = new X509EncodedKeySpec(byteKey);
			
			Log.i("KnoxUsageLogPro","decrypted key: "+pubKey);	
			KeyFactory kf = KeyFactory.getInstance("RSA");
			publicKey = kf.generatePublic(X509publicKey);
		}		
		
		return publicKey;
	}
	/**
	 * Assigned in getPublicKey and read in getDecryptedKey.
	 */
	static Cipher cipher;
	/**
	 * If the key, block size or padding fails, the error is printed and an empty string is
	 * returned. getPublicKey then throws when it builds a key from zero bytes.
	 */
	private static String getDecryptedKey(String encryptedText,SecretKey secretKey) {
		byte[] encryptedTextByte=Base64.decode(encryptedText,Base64.DEFAULT);
		byte[] decryptedByte= new byte[0];
		try {
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			decryptedByte = cipher.doFinal(encryptedTextByte);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return new String(decryptedByte);
	}
	
	private static String getBaseTable(String pubfilename) {
		AssetManager am = KnoxUsageMonitorService.getContext().getAssets();
		String base64string = null;
		try {
			InputStream fInStream = am.open("certificates/"+pubfilename);	
			BufferedInputStream bufferedInputStream = new BufferedInputStream(fInStream);
			
			// Reads the asset in 100-byte chunks until read returns -1 or 0.
			final int maxReadBytes = 100;
			byte[] buffer = new byte[maxReadBytes];
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			int readBytes=0;
			try {
				while((readBytes=bufferedInputStream.read(buffer))>0){
					byteArrayOutputStream.write(buffer, 0, readBytes);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if(byteArrayOutputStream!=null){
					byteArrayOutputStream.close();
				}
				if(bufferedInputStream!=null){
					bufferedInputStream.close();			
				}
			}
			
			// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
			// collected bytes below.
			byteArrayOutputStream.close();	
			bufferedInputStream.close();			
			fInStream.close();
			
			byte[] encryptedBaseTable = byteArrayOutputStream.toByteArray();
			String strDecBaseTable = new String(encryptedBaseTable);			
			
			// The asset text is decoded with the default charset before the PEM body is pulled out
			// of it.
			base64string = extractSecSHBase64(strDecBaseTable);
		
		} catch (Exception e) {
			e.printStackTrace();
		}

		return base64string;
	}
	
	// Collects the base64 body between the PEM markers, skipping "name: value" header lines
	// (a header ending in a backslash continues on the next line).
	private static String extractSecSHBase64(String _key) {
		StringBuilder base64Data = new StringBuilder(); 
		boolean startKey = false;
		boolean startKeyBody = false;
		boolean endKey = false;
		
		boolean bKeyHeaderBegin = false;
		String line = null;
		// trim() below also removes a trailing '\r', so files with CRLF line endings split
		// correctly. For example, the lines BEGIN, "Comment: x \", "more", "XYZ1", "XYZ2", END
		// yield "XYZ1XYZ2".
		String[] lines = _key.split("\n");
		
		for (int j = 0; j < lines.length; j++) {
			line = lines[j].trim();
			
			// Lines before the BEGIN marker are ignored.
			if (!startKey && line.equals("-----BEGIN PUBLIC KEY-----")) {
				startKey = true;
			}
			else if (startKey) {
				if (line.equals("-----END PUBLIC KEY-----")) {
					endKey = true;
					break;
				}
				if (bKeyHeaderBegin) {
					if (!line.endsWith("\\")) {
						bKeyHeaderBegin = false;
					}
					continue;
				}
				
				// Base64 text never contains ':', so only header lines match here, and a colon at
				// index 0 counts as body. A header that appears after the body has started is only
				// logged, never appended.
				if (line.indexOf(':') > 0) {
					if (startKeyBody) {
						// corrupt rsapub string case
						KnoxLog.d("getEncryptedAESSessionKey : bytes not found Corrupt SECSSH public key string");
					}
					else if (line.endsWith("\\")) {
						bKeyHeaderBegin = true;
					}
				}
				else {
					startKeyBody = true;
					base64Data.append(line);
				}
			}
		}
		// A missing END marker is only logged; whatever body was gathered is still returned.
		if (!endKey) {
			// corrupt rsapub string case
			KnoxLog.d("getEncryptedAESSessionKey : bytes not found Corrupt SECSSH public key string");
		}
		
		return base64Data.toString();
	}
}
