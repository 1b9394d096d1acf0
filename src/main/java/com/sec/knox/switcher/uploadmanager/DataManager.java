/*
 * Turns a list of KnoxUsageInfo records into the upload request JSON by delegating to JSON.
 */
package com.sec.knox.switcher.uploadmanager;

import com.sec.knox.switcher.knoxusage.KnoxUsageInfo;

import java.util.List;

import org.json.JSONObject;

public class DataManager
{


	public static JSONObject compriseKnoxUsageUploadRequest(List<KnoxUsageInfo> knoxUploadRequests)
	{
		return JSON.compriseKnoxUsageLogUploadRequestJSON(knoxUploadRequests);
	}


}
