/*
 * Two upload identities, each pairing the serial number sent as X-SN with a key alias;
 * HttpsManager picks PROD_SN on ship builds.
 */
package com.sec.knox.switcher.uploadmanager;

public interface Constants {
    

	public enum PUBSerialNumber 
	{
		PROD_SN	("knoxlogcloud001",	"knoxusagekeyprod"),
		QA_SN	("knoxlogqatest001","knoxusagekeyqa");
	
		private String mPUBSerialNumber = null;
		private String alias = null;
	
		PUBSerialNumber(String serialNumber,String keyAlias)
		{
			mPUBSerialNumber = serialNumber;
			alias = keyAlias;
		}

		public String getSerialNumebr(){ return mPUBSerialNumber; }
		public String getAlias() { return alias; }
	};

}
