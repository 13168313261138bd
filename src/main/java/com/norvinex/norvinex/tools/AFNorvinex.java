/*
 * Talks to the account web service and keeps the current user id and session token. getAF()
 * returns one shared instance and rebinds its context on every call, so later calls use the most
 * recent context. request() puts the cached token in front of every server call, so
 * updateAFToken() has to run before the others for them to carry a token. getUserIDFromFacebook()
 * logs in or creates an account and saves the id and token; logOut(), openPreferences(),
 * setpreferences() and setRemoteUsername() send account calls. The other getters and setters only
 * read or write preference keys.
 */
package com.norvinex.norvinex.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.norvinex.norvinex.Config;
import com.norvinex.norvinex.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide holder of the Norvinex user id and token. The user id, avatar, username and shared
 * selection are kept in the default SharedPreferences.
 */
public class AFNorvinex
{
	public static String AFUID_KEY = "afuid";
	public static String SHAREDSELEC_KEY = "afsharedselection";
	public static String AVATAR_KEY = "afavatar";
	public static String USERNAME_KEY = "afusername";
	public static String AFTOKEN_KEY = "aftoken";
	/**
	 * Boot flag: openPreferences() sets it to true when the server replies, and logOut() sets it
	 * to false.
	 */
	public static String BOOTPROC1_KEY = "boot1";

    /**
     * Created on the first getAF() call and kept afterwards.
     */
    static AFNorvinex sThis = null;

    private Context mContext = null;

    /**
     * Cached id, refreshed by getAFUID() and getUserIDFromFacebook(); setpreferences() and
     * setRemoteUsername() send this cached value, so it stays null until one of those two has run.
     */
    private String afuid;
    /**
     * Set by updateAFToken() and saved to preferences by getUserIDFromFacebook(); it is never read
     * back from preferences here.
     */
    private String aftoken;

    public static AFNorvinex getAF( Context c )
    {
    	if( sThis == null )
    	{
    		sThis = new AFNorvinex();
    	}

    	sThis.mContext = c;

    	return sThis;
    }

    private AFNorvinex()
    {
    }

    /**
     * Posts a fixed parameter pair to the auth address and keeps the reply text as the token
     * without parsing it; a null reply leaves the token null.
     */
    public String updateAFToken()
    {
        List<NameValuePair> values = new ArrayList<NameValuePair>();
        values.add( new BasicNameValuePair( "z", "n" ) );
        aftoken = NetworkTools.postRequest(Config.getString( "ws_afauth" ), values, null);

        return aftoken;
    }

    public String getAFUID()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        afuid = preferences.getString( AFUID_KEY, null );
        return afuid;
    }

    /**
     * A login reply of "0" means the Facebook id is unknown, so an account is created and the
     * device linked to it. Any other reply, null included, fetches the existing id instead. The
     * result is saved even when null.
     */
    public String getUserIDFromFacebook(String fbuid, String fbtoken)
    {
        List<NameValuePair> values = new ArrayList<NameValuePair>();
        values.add( new BasicNameValuePair("facebookid", fbuid) );
        values.add( new BasicNameValuePair("token", fbtoken) );
        values.add( new BasicNameValuePair("deviceid", WebServices.getDeviceID(mContext)) );
        String ret = request(Config.getString( "ws_afgk" ), "logInUserWithFacebookID", values);
        if (ret != null && ret.equals("0"))
        {
            // User not in base, create AF account
            afuid = request(Config.getString( "ws_afgk" ), "createUserFromFacebook", values);

            // The same list is reused, so the link call gets facebookid, token and deviceid plus
            // the new afid.
            values.add( new BasicNameValuePair("afid", afuid) );
            request(Config.getString( "ws_afgk" ), "linkDeviceToUser", values);
        }
        else
        {
            // User already in base
            afuid = request(Config.getString( "ws_afgk" ), "getUserIDFromFacebookID", values);
        }

        // putString with null removes the key, so a null id or token clears what was saved before.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor e = preferences.edit();
        e.putString(AFUID_KEY, afuid);
        e.putString(AFTOKEN_KEY, aftoken);
        e.commit();

        return afuid;
    }

    /**
     * Parameter order is token, function name, the caller's values (may be null), then a fixed
     * user agent field; the reply text is returned unparsed.
     */
    private String request( String url, String function, List<NameValuePair> values )
    {
    	List<NameValuePair> valuesp = new ArrayList<NameValuePair>();

    	// Add token
    	valuesp.add( new BasicNameValuePair( "t", aftoken ) );
    	// Function
    	valuesp.add( new BasicNameValuePair( "f", function ) );
    	// Values
        if( values != null )
        	valuesp.addAll( values );
    	// Add user agent
    	valuesp.add( new BasicNameValuePair( "HTTP_USER_AGENT", "appsfireandroid" ) );

    	return NetworkTools.postRequest(url, valuesp, null);
    }

    public void logOut()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Reads the id saved in preferences; the server logout is sent only when one exists, while
        // the local keys are cleared in either case.
        afuid = getAFUID();
        if( afuid != null )
        {
        	List<NameValuePair> values = new ArrayList<NameValuePair>();
    		values.add( new BasicNameValuePair( "afid", afuid ) );
            request( Config.getString( "ws_afgk" ), "logUserOutWithID", values );
        }

        SharedPreferences.Editor e = preferences.edit();
        e.putString( AFUID_KEY, null );
        e.putString( AFTOKEN_KEY, null );
        e.putBoolean( BOOTPROC1_KEY, false );

        e.commit();
    }

    /**
     * Sends the saved id with the boot call and parses the reply as a JSON object.
     */
    public JSONObject openPreferences() throws JSONException
    {
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    	SharedPreferences.Editor e = preferences.edit();

    	// function reset parameters
    	List<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add( new BasicNameValuePair( "afid", getAFUID() ) );

        String ret = request( Config.getString( "ws_afgk" ), "androidBootProc1", values );

        // The boot flag is set only when the server replied. No reply is reported as a JSON error.
        if( ret != null )
        {
        	e.putBoolean( BOOTPROC1_KEY, true );
        	e.commit();
        }
        else
        	throw new JSONException( "androidBootProc1: no reply" );

    	// A reply that is not a JSON object throws here, after the boot flag has already been
    	// committed.
    	return new JSONObject( ret );
    }

    /**
     * A null argument leaves that setting out, true sends "1" and false "0"; for example
     * setpreferences(true, null) sends only afid and publishToFBWall=1. Returns at once, and the
     * reply is never read.
     */
    public void setpreferences(final Boolean wall, final Boolean noti)
    {
    	Thread t = new Thread()
    	{
    		public void run()
    		{
    	        List<NameValuePair> values = new ArrayList<NameValuePair>();
				// afuid is read when the thread runs, not when setpreferences() is called.
				values.add( new BasicNameValuePair( "afid", afuid ) );
            	if( wall != null )
            	{
            		String swall = "0";
            		if( wall.booleanValue() == true )
            			swall = "1";
            		values.add( new BasicNameValuePair( "publishToFBWall", swall ) );
            	}
            	if( noti != null )
            	{
            		String snoti = "0";
            		if( noti.booleanValue() == true )
            			snoti = "1";
            		values.add( new BasicNameValuePair( "getBuddyNotifications", snoti ) );
            	}

            	// Send on differents thread to not pause the UI
            	new Thread()
              	{
              		public void run()
              		{
              	        request( Config.getString( "ws_afgk" ), "setUserPreferences", values );
              		}
              	}.start();
    		}
    	};

    	t.start();
    }

    public void setAvatar( String string )
    {
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor e = preferences.edit();
        e.putString( AVATAR_KEY, string );
        e.commit();
	}

    public String getAvatar()
    {
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    	// Returns an empty string rather than null when no avatar is saved; getUsername() does the
    	// same.
    	return preferences.getString( AVATAR_KEY, "" );
	}

    public void setUsername( String string )
    {
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor e = preferences.edit();
        e.putString( USERNAME_KEY, string );
        e.commit();
	}

    public String getUsername()
    {
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    	return preferences.getString( USERNAME_KEY, "" );
	}

    public void setSharedSelection( String string )
    {
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor e = preferences.edit();
        e.putString( SHAREDSELEC_KEY, string );
        e.commit();
	}

    public String getSharedSelection()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String sh = preferences.getString( SHAREDSELEC_KEY, null );
        // An empty saved value counts as unset, so callers only ever see null or a non-empty
        // string.
        if (TextUtils.isEmpty(sh))
            sh = null;
        return sh;
    }

    /**
     * Returns "+" or "-" followed by a resource message; on success the username is appended.
     */
    public String setRemoteUsername( String username )
    {
    	String resp;

        // Length is checked before the pattern, so "john5", five characters long, is rejected
        // here.
        if (username.length() < 6) {
        	resp = "-" + mContext.getString(R.string.Enteratleast);
        } else {
            // Requires a leading letter, then letters and digits with at most one '.' or '_'
            // between them. For example, "john_doe1" passes, while "john__doe" and "john." fail.
            // Each character can match in one way only, so a long name with a bad last character
            // fails at once. The first run and each run between two separators have at least two
            // characters, and a name with no separator at least three.
            String regex = "^[a-zA-Z][a-zA-Z0-9]+(([._][a-zA-Z0-9]{2,})*[._][a-zA-Z0-9]+|[a-zA-Z0-9])$";
        	if ( !username.matches(regex) ) {
        	    // When the first character is a letter the fault lies later in the name;
        	    // otherwise, say for "1john_doe" or "_johndoe", the start-letter message is used.
        	    int resId = Character.isLetter(username.charAt(0))
        	            ? R.string.AlphaNum : R.string.Startletter;
        		resp = "-" + mContext.getString(resId);
        	} else {
                List<NameValuePair> values = new ArrayList<NameValuePair>();
                // Sends the cached afuid, not the one saved in preferences.
                values.add(new BasicNameValuePair("afid", afuid));
                values.add(new BasicNameValuePair("username", username));

                String ret = request( Config.getString("ws_afgk"), "setUsername", values );
                // Only a reply of "1" means the name was taken by this user. Any other reply, or
                // none, is reported as already taken.
                if ("1".equals(ret)) {
                    resp = "+" + mContext.getString(R.string.UsernameOK) + username;
                } else {
                    resp = "-" + mContext.getString(R.string.AlreadyTaken);
                }
        	}
        }
        return resp;
    }

}
