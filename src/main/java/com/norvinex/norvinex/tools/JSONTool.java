/*
 * Groups a list of apps by status into a JSON array holding at most three objects of the form
 * {"status": ..., "listapp": [...]}, in the order NEW, UPD, DEL. Null apps, apps with no status
 * and other status values are skipped, a status with no apps adds no entry, and on JSONException
 * the array built so far is returned.
 */
package com.norvinex.norvinex.tools;

import android.util.Log;

import com.norvinex.norvinex.data.AFApp;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONTool {
	
	private static final String TAG = "JSONTool";

	public static JSONArray buildJSONArray(List<AFApp> apps){
		
		JSONArray jsa = new JSONArray();
		JSONArray jsanew = new JSONArray();
		JSONArray jsaupd = new JSONArray();
		JSONArray jsadel = new JSONArray();
		
		try{
			// Iterate the AFApp List
			for (AFApp app : apps){
				if (app != null && app.status != null){
					switch(app.status){
						case DEL:
							jsadel.put(AFApp.toJSonObject(app));
							break;
						case NEW:
							jsanew.put(AFApp.toJSonObject(app));
							break;
						case UPD:
							jsaupd.put(AFApp.toJSonObject(app));
							break;
						default:
							break;
					}
				}
				
			};
			// Build the JSONArray
			putInFinalArray(jsanew, "NEW", jsa, new JSONObject());
			putInFinalArray(jsaupd, "UPD", jsa, new JSONObject());
			putInFinalArray(jsadel, "DEL", jsa, new JSONObject());
		
		}catch(JSONException e){
			Log.e(TAG,"Error: " , e);
		}
		
		return jsa;
	
	}

	/**
	 * Appends {"status": status, "listapp": curArray} to jsa only when curArray is non-empty; e.g.
	 * two NEW apps and nothing else give [{"status":"NEW","listapp":[a,b]}]. Each call receives a
	 * fresh JSONObject, so the entries never share one object.
	 */
	private static void putInFinalArray(JSONArray curArray, String status, JSONArray jsa, JSONObject jso) throws JSONException{
		if (curArray.length() > 0){
			jso.put("status", status);
			jso.put("listapp", curArray);
			jsa.put(jso);
		}
	}
}
