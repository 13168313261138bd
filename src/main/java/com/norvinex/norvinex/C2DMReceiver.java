package com.norvinex.norvinex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norvinex.norvinex.tools.AFNotifications;
import com.norvinex.norvinex.tools.WebServices;
import com.google.android.c2dm.C2DMBaseReceiver;

import java.net.URLDecoder;

/*
 * Classe qui traite les push Notifications C2DM
 */
public class C2DMReceiver extends C2DMBaseReceiver {

	public C2DMReceiver() {
		// The sender ID comes from Config and is handed to the base receiver.
		super(Config.getString("SENDER_ID"));
	}

	@Override
	public void onRegistered(Context context, String C2DMregistrationId) {
		Log.w("C2DMReceiver-onRegistered", C2DMregistrationId);
		// On récupère le jeton c2dm et on l'envoie au serveur
		new SendPushTokenAsyncTask().execute(C2DMregistrationId);
	}

	@Override
	public void onUnregistered(Context context) {
		// An empty token tells the server the device is unregistered, and it is stored without
		// waiting for an ACK.
		new SendPushTokenAsyncTask().execute("");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.w("C2DMReceiver-onError", errorId);
	}

	@Override
	// Méthode qui traite les notifications
	protected void onMessage(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		
		// Que fait l'utilisateur avec les notifications
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Si notre utilisateur veut recevoir les notifications
		if (extras != null && prefs.getBoolean("pushnotifications",true)) {
			String type = (String)extras.get("type");
			String title = extras.get("title") == null ? null : URLDecoder.decode((String)extras.get("title"));
			String content = extras.get("content") == null ? null : URLDecoder.decode((String)extras.get("content"));
			String pname = extras.get("pname") == null ? null : URLDecoder.decode((String)extras.get("pname"));
			String cid = extras.get("cid") == null ? null : URLDecoder.decode((String)extras.get("cid"));
			String appid = extras.get("appid") == null ? null : URLDecoder.decode((String)extras.get("appid"));
			// A message without a type is dropped and shows no notification.
			if(type != null){
				AFNotifications.displayNotification(context, type, title , content , pname, appid , cid, 0);
			}
		}
	}

	/*
	 * Envoi du jeton au serveur
	 */
	class SendPushTokenAsyncTask extends AsyncTask<String, Void, Object> {
		@Override
		protected Object doInBackground(String... strings) {
			
			// The token is sent on a background thread because sendPushToken makes a network call.
			String send_ack = WebServices.sendPushToken(getApplicationContext(), strings[0]);

	    		//pour être sur que l'utilisateur a bien le push (si l'id est a vide, c'est une désinscription - je ne vérifie que cela)
	    		if (strings[0].equals("") || (send_ack != null && send_ack.equals("ACK"))){
	    			// Si le push est bien reçu on sauvegarde notre Push id
	    			SharedPreferences settings = getSharedPreferences(Config.getString("PREFS_NAME"), Context.MODE_PRIVATE);
	    			SharedPreferences.Editor ed = settings.edit();
	    			ed.putString(Config.getString("PUSH_ID"), strings[0]);
	    			ed.commit();
	    			Log.e("PUSH_ID", strings[0]);
	    		}
	    	return null;

		}
	}
}
