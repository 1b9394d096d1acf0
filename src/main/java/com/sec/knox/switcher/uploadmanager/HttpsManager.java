/*
 * Sends one encrypted usage upload over HTTPS and reports the outcome to KnoxUsageMonitorService's
 * handler. For up to MAX_RETRY attempts, execute checks inputs and Wi-Fi, picks an optional proxy,
 * opens a POST connection, sends the encrypted body, then reads and decrypts the reply. Each send
 * draws 48 fresh random bytes that both the send and the read of that attempt depend on. A success
 * reply becomes a Message carrying next_upload, with what set to 1 for the first upload and 2
 * otherwise.
 */
package com.sec.knox.switcher.uploadmanager;

import android.accounts.NetworkErrorException;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;

import com.sec.knox.switcher.knoxusage.KnoxUsageMonitorService;
import com.sec.knox.switcher.knoxusage.KnoxUsageTimeManager;
import com.sec.knox.switcher.knoxusage.KnoxUsageUtils;
import com.sec.knox.switcher.uploadmanager.Constants.PUBSerialNumber;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpsManager
{
	private final String KNOXUSAGE_HTTPS_MANAGER_THREAD_ID = " Thread ID :  ";
	private boolean isFirstUpload = false;

	/**
	 * Built from the first 32 bytes of random48_array and reused to decrypt the same attempt's
	 * reply.
	 */
	private SecretKey aesKey = null;
	private SecureRandom mSecureRandom = null;
    private SecureDataGenerator secureDataGenerator = null;
	private HttpURLConnection conn = null;
	/**
	 * Once set by checkProxyEnable it is kept by later attempts, unless parsing fails and resets
	 * it to null.
	 */
	private Proxy proxy = null;
	private int MAX_RETRY = 3;

	private final String mServerURI;
	private final JSONObject mRequestData;
	/**
	 * Bytes 0–31 form the AES key and bytes 32–47 the IV for decrypting the response.
	 */
	private byte[] random48_array = null;

	/**
	 * Reassigns the process-wide default socket factory and hostname verifier to their current
	 * values; any exception is only logged.
	 */
	private static void trustCheckHosts()
	{
		try {
			HttpsURLConnection
					.setDefaultSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
			HttpsURLConnection
					.setDefaultHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
		} catch (Exception e) {
			KnoxLog.d("HttpsManager.run : trustCheckHosts has Exception() " + e.getMessage());
			KnoxLog.e(Log.getStackTraceString(e));
		}
	}

	/**
	 * Only stores arguments; the random source and SecureDataGenerator are created in execute.
	 */
	public HttpsManager(String serverURI,JSONObject requestData,boolean isFirstTime)
	{
		mServerURI = serverURI;
		mRequestData = requestData;
		isFirstUpload = isFirstTime;


	}

	/**
	 * InvalidParameterException is one of the types that ends execute's retry loop.
	 */
	private void nullParameterCheck() throws InvalidParameterException
	{
		if(mServerURI == null || mRequestData == null)
		{
			KnoxLog.e("HttpsManager.run : "+KNOXUSAGE_HTTPS_MANAGER_THREAD_ID+" Null Paramter was input");
	    	throw new InvalidParameterException("Null Parameter");	
	    }
	}

	/**
	 * Requires Wi-Fi; the NetworkErrorException also ends the retry loop instead of backing off.
	 */
	private void networkEnableCheck() throws NetworkErrorException
	{
		if(!NetworkManager.isWifiAvailable(KnoxUsageMonitorService.getContext()))
		{
			KnoxLog.e("HttpsManager.run : "+KNOXUSAGE_HTTPS_MANAGER_THREAD_ID+"Network is disabled");
	    	throw new NetworkErrorException("Network is disabled");
	    }
	}

	/**
	 * A non-numeric port makes parseInt throw, which is caught and clears proxy. A host with no
	 * port leaves proxy at its earlier value.
	 */
	private void checkProxyEnable() {
		Log.i("KnoxUsageLogPro", "HttpsManager : CheckProxyEnable");
		try {
			String proxyHost = System.getProperty("https.proxyHost");
			if (proxyHost != null && !"".equalsIgnoreCase(proxyHost)) {
				String port = System.getProperty("https.proxyPort");
				if (port != null) {
					int proxyPort = Integer.parseInt(port);
					InetSocketAddress inetSocketAddress =
							new InetSocketAddress(proxyHost, proxyPort);
					proxy = new Proxy(Proxy.Type.HTTP, inetSocketAddress);
				}
			}
		} catch (Exception e) {
			Log.e("KnoxUsageLogPro",
					"CheckProxyEnable() has Exception.");
			proxy = null;
			e.printStackTrace();
		}
	}

	/**
	 * A non-https URL raises a plain IOException, which execute retries with backoff.
	 * openConnection does not connect yet, so request headers can still be set.
	 */
	private void setNetworkConnection(URL url) throws IOException, JSONException
	{
		Log.i("KnoxUsageLogPro", "HttpsManager.run : " + KNOXUSAGE_HTTPS_MANAGER_THREAD_ID
				+ " setNetworkConnection()");


		// URL, must be a URL for an HTTPS resource
		if ( url.getProtocol().equalsIgnoreCase("https") ) {
		} else {
			throw new IOException("URL is not a HTTPS Host.");
		}

		trustCheckHosts();

		HttpsURLConnection https;
		if (proxy == null)
		{
			https = (HttpsURLConnection) url.openConnection();
		}
		else
		{
			https = (HttpsURLConnection) url.openConnection(proxy);
		}
		https.setRequestMethod("POST");
		conn = https;
	}

	private PUBSerialNumber getPUDSerialNumber()
	{
		PUBSerialNumber result;
		if(KnoxUsageUtils.isProductShip(KnoxUsageMonitorService.getContext()))
		{
			result = PUBSerialNumber.PROD_SN;
		}
		else
		{
			result = PUBSerialNumber.QA_SN;
		}

		KnoxLog.d("HttpsManager.run : "+KNOXUSAGE_HTTPS_MANAGER_THREAD_ID+" ALIAS : "+result.getAlias());

		return result;

	}

	/**
	 * The IV is bytes 32–47 of randomArray. A null result becomes a JSONException, which stops
	 * retries unless the status was 200.
	 */
	private String getDecryptedBody(String cipherText,Key originalKey,byte[] randomArray) throws JSONException,NullPointerException
	{
		String decryptedMessage =
				secureDataGenerator.getDecryptedNetworkData(cipherText, new IvParameterSpec(
						randomArray, 32, 16), originalKey);
		if(decryptedMessage == null)
		{
			throw new JSONException("HttpsManager.run : "+KNOXUSAGE_HTTPS_MANAGER_THREAD_ID+" DecryptedMessage is Null");
		}

		return decryptedMessage;
	}

	/**
	 * Headers go before getOutputStream, which opens the connection. X-SK carries
	 * getEncryptedAESSessionKey's result for the new bytes. The body is the encrypted JSON in the
	 * default charset. The 10-second timeout covers connecting only.
	 */
	private void sendNetworkRequestPacket() throws IOException, JSONException,NullPointerException
	{
		Log.i("KnoxUsageLogPro", "HttpsManager.run : "+KNOXUSAGE_HTTPS_MANAGER_THREAD_ID+" SendNetworkRequestPacket()");
        PUBSerialNumber serialNumber = getPUDSerialNumber();
		random48_array = mSecureRandom.generateSeed(48);
		conn.setRequestProperty("X-SS", "rna1.2");
		conn.setRequestProperty("X-SN", serialNumber.getSerialNumebr());
		conn.setRequestProperty("X-SK", getEncryptedAESKey(serialNumber, random48_array));														
		conn.setRequestProperty("Content-Type", "application/knox-crypto-stream");
			
		conn.setConnectTimeout(10000);
		conn.setUseCaches(false);
		conn.setDoOutput(true);
		aesKey = new SecretKeySpec(random48_array, 0,32, "AES");
			
		String encryptedBody = getEncryptedBody(aesKey,mRequestData.toString(),random48_array);
		DataOutputStream wr = null;
		ByteArrayOutputStream os = null;
		try
		{
			// Both streams are closed in finally even if the write fails, and the IOException is
			// rethrown for execute's retry logic.
			os = new ByteArrayOutputStream(encryptedBody.length());			    			    		
			os.write(encryptedBody.getBytes());
			wr = new DataOutputStream(conn.getOutputStream());
			wr.write(os.toByteArray());
			wr.flush();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
		    if(os != null)
		    {
		    	os.close();
	    	}
			
			if(wr!= null)
			{
				wr.close();
			}		
	    }	
	}	
	
	/**
	 * When the generator returns null, the JSONException is only logged, so the caller receives
	 * null.
	 */
	private String getEncryptedBody(Key key,String plainText,byte[] randomBytes)
	{
		String encryptedMessage =
				secureDataGenerator.getEncryptedNetworkData(plainText, key, randomBytes);
		if(encryptedMessage == null)
		{
			try
			{
				throw new JSONException("HttpsManager.run : "+KNOXUSAGE_HTTPS_MANAGER_THREAD_ID+" CompriseEncryptedMessage is Null");
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		return encryptedMessage;
	}
	
	private String getEncryptedAESKey(PUBSerialNumber serialNumber,byte[] randomBytes)
	{
		return secureDataGenerator.getEncryptedAESSessionKey(randomBytes,
				serialNumber);
	}

	private int receiverNetworkResponseCode() throws IOException
	{
		int result = conn.getResponseCode();
		KnoxLog.d("HttpsManager.run : "+KNOXUSAGE_HTTPS_MANAGER_THREAD_ID+"ResponseCode : "+result);
		return result;
	}

	private String readDataFromBufferedReader(BufferedReader br) throws IOException
	{
		KnoxLog.d("HttpsManager.run : "+KNOXUSAGE_HTTPS_MANAGER_THREAD_ID+"ReadDataFromBufferedReader()");
		
		StringBuilder sb = new StringBuilder();
		String line;
    	while ((line = br.readLine()) != null) {
    		sb.append(line);
		}
		return sb.toString();
	}
	

	/**
	 * Codes 200, 301 and 302 read the input stream and all others the error stream, so error
	 * bodies are decrypted too. The catches only rethrow; the finally closes the reader either
	 * way.
	 */
	private JSONObject readResponseData(int responseCode) throws IOException,JSONException,NullPointerException
	{
		KnoxLog.d("HttpsManager.run : "+KNOXUSAGE_HTTPS_MANAGER_THREAD_ID+"readResponseData("+responseCode+")");
		
		BufferedReader br = null;
		JSONObject result;
		try
		{
			switch (responseCode)
			{
				case 200:
				case 301:
				case 302:
					br =
							new BufferedReader(
									new InputStreamReader(conn.getInputStream()));
					break;

				default:
					br = new BufferedReader(new InputStreamReader((conn.getErrorStream()))) ;
			}
			String plainText =
					getDecryptedBody(readDataFromBufferedReader(br), aesKey, random48_array);

			KnoxLog.d("HttpsManager.plainText : "+plainText);
			result = new JSONObject(plainText);
		}
		catch(IOException e)
		{
			throw e;
		}
		catch(NullPointerException e)
		{
			throw e;
		}
		catch(JSONException e)
		{
			throw e;
		}
		finally
		{
			if(br != null)
			{
				br.close();
			}
		}

		return result;
	}
	
    
    
    
    
    
    
    
     /**
      * Runs synchronously, backoff sleeps included, and a malformed URI ends it before any
      * attempt. NetworkErrorException, InvalidParameterException, NullPointerException or
      * JSONException stop retrying. Other exceptions, such as IOException, back off and retry.
      */
     public void execute()
     {
		Log.i("KnoxUsageLogPro","HttpsManager : Execute");
    	boolean doRetry = true;

		mSecureRandom = new SecureRandom();
		secureDataGenerator = new SecureDataGenerator();
		URL url = null;
		try {
			url = new URL(mServerURI);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}

		if (null == url) {
			return;
		}
	    
	    for( int numTry = 0; numTry < MAX_RETRY; numTry++ )
	    {
			Log.i("KnoxUsageLogPro", "HttpsManager : try:" + numTry);
			// Reset each attempt, so the catch sees 200 only if this attempt received it.
			int responseCode = -1;
	    	try
			{

				nullParameterCheck();
				networkEnableCheck();

				KnoxLog.d("HttpsManager.run : START" + KNOXUSAGE_HTTPS_MANAGER_THREAD_ID
						+ "States = ");
				KnoxLog.d("HttpsManager.run : " + KNOXUSAGE_HTTPS_MANAGER_THREAD_ID
						+ "Server URI : " + mServerURI);

				checkProxyEnable();
				setNetworkConnection(url);
				if (conn == null) {
					continue;
				}

				sendNetworkRequestPacket();

				responseCode = receiverNetworkResponseCode();
				JSONObject responseJSONData = readResponseData(responseCode);
				
				// A non-success status yields null: nothing is sent and no retry follows.
				Message msg = networkResponseProcess(responseCode,responseJSONData);
				if (msg != null) {
					if (isFirstUpload) {
						msg.what = 1;
						KnoxUsageMonitorService.getHandler().sendMessage(msg);
					}
					else {
						msg.what = 2;
						KnoxUsageMonitorService.getHandler().sendMessage(msg);
					}
					Log.i("KnoxUsageLogPro", "msg is not null");
				}
				return;
			}
			catch(Exception e)
			{	
				// After a 200, a decrypt or parse failure still reports success with the one-week
				// fallback.
				if (responseCode == 200) {
					KnoxLog.e("HttpsManager.run : "
							+ "Exception occurred while reading server responce "
							+ "after getting 200 responce form server");
					e.printStackTrace();
					sendResponseToService();

					return; 
				}
				else if( e instanceof NetworkErrorException
				||       e instanceof InvalidParameterException
				||       e instanceof NullPointerException
				||       e instanceof JSONException )
				{
					doRetry = false;				
					KnoxLog.e("HttpsManager.run : " + KNOXUSAGE_HTTPS_MANAGER_THREAD_ID
							+ "General Exception was occurred \"" + e + "\"");
					e.printStackTrace();			

				}
                else
				{
					// No sleep after the last attempt; with MAX_RETRY 3 the waits are 2 s and 3 s.
					if( numTry < MAX_RETRY - 1 )
					{
						doRetry = true;
						//백오프를 위해 잠시 휴지한다.
						doBackOff(numTry);
					}
									
				}

			}		
			finally
			{						
				
				if(conn != null)
				{
					conn.disconnect();
				}					
			}
	    	
	    	if( false == doRetry )
	    	{
	    		break;
	    	}    	
	    }
	}

	/**
	 * next_upload is KnoxUsageTimeManager's current time plus one week, and what follows the same
	 * 1/2 rule.
	 */
	private void sendResponseToService() {
		Message msg = new Message();
		Bundle data = new Bundle();
		Log.i("KnoxUsageLogPro","getUploadResponseContainer : response success");
	
		// The next upload is a week after the current time.
		long next_upload = KnoxUsageTimeManager.getCurrentTime(KnoxUsageMonitorService.getContext())
				+ DateUtils.WEEK_IN_MILLIS;
		
		data.putLong("next_upload", next_upload);

		msg.setData(data);

		if (isFirstUpload) {
			msg.what = 1;
		}
		else {
			msg.what = 2;
		}
		KnoxUsageMonitorService.getHandler().sendMessage(msg);
	}

	/*
	 * 간단한 백오프를 구현함.
	 */
	private void doBackOff( int numTry )
	{
		if( numTry < 0 || MAX_RETRY < numTry )
		{
			return;
		}
		
        // Sleeps 2^(numTry mod 3) + 1 seconds: numTry 0 gives 2000 ms, 1 gives 3000 ms, 2 gives
        // 5000 ms.
        long ms = (1 << (numTry % 3)) + 1;
        ms *= 1000;
        try {
			KnoxLog.d("doBackOff [" + numTry + "] sleep(ms)=" + ms);
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
			//어쩔 수 없다. 그냥 skip 한다.
		}
	}

	private Message networkResponseProcess(int responseCode,JSONObject responseJSONData) throws JSONException
	{
		return getknoxUsageUploadResponse(responseCode,responseJSONData);
	}

	/**
	 * A missing status, upload_time, next_upload or server_time key throws JSONException.
	 */
	private Message getknoxUsageUploadResponse(int responseCode,JSONObject responseJSONData) throws JSONException
	{

		Message msg = new Message();
		Bundle data = new Bundle();
		
		
		if( responseJSONData.getString("status").equals("success") )
		{
			Log.i("KnoxUsageLogPro","getUploadResponseContainer : response success");
			
			long prevUploadTime = mRequestData.getLong("upload_time");
			long next_upload = responseJSONData.getLong("next_upload");
			// The interval is the server's next_upload minus the request's upload_time, then
			// applied to the server clock.
			long timeDuration = next_upload - prevUploadTime;
			KnoxLog.i("Time Duration:" + timeDuration);

			// Shorter intervals are raised to 259200000 ms, three days. upload_time 1000 with
			// next_upload 86401000 is one day, so the result becomes server_time + 259200000.
			if (timeDuration < 259200000L) {
				timeDuration = 259200000L;
			}

			long currentServerTime = responseJSONData.getLong("server_time");
			long serverNextUploadTime = currentServerTime + timeDuration;

			KnoxUsageTimeManager timeMgr =
					KnoxUsageTimeManager.getInstance(KnoxUsageMonitorService.getContext());
			// Local time keeping is synced to the server timestamp before the next upload goes to
			// the service.
			timeMgr.updateTimeUsingServerTimestamp(currentServerTime);

			data.putLong("next_upload", serverNextUploadTime);

			msg.setData(data);
		}
		else
		{
			Log.i("KnoxUsageLogPro","getUploadResponseContainer : response not success");
			msg = null;
		}
		
		return msg;
	}

}
