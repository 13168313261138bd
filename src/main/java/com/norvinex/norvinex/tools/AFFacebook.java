/*
 * Handles Facebook sign-in, sign-out and wall invitations through one shared instance.
 * getInstance() creates it on the first call and afterwards only replaces its activity when given
 * a non-null one; every preference read or write uses that activity's default SharedPreferences.
 * Both login() overloads authorize with the Facebook SDK, read the user's profile, obtain a user
 * id from AFNorvinex, save the Facebook id, name and token only when that id is non-null, and then
 * call back the screen that asked. isAuth() looks at the saved token alone, and logOut() removes
 * the three keys before logging out of AFNorvinex. openInviteViaWallDialog() shows a feed dialog
 * and updates a list cell with the outcome.
 */
package com.norvinex.norvinex.tools;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norvinex.norvinex.Config;
import com.norvinex.norvinex.DefaultActivity;
import com.norvinex.norvinex.R;
import com.norvinex.norvinex.SettingsActivity;
import com.norvinex.norvinex.data.AFButton;
import com.norvinex.norvinex.data.AFDB;
import com.norvinex.norvinex.data.AFObject;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class AFFacebook
{
	private final static String TAG             = "AFFacebook";
	/**
	 * Keys for the Facebook id, token and name in the default SharedPreferences, written only by a
	 * login whose user id came back non-null.
	 */
	public final static String FBUID_KEY        = "fbuid";
	public final static String FBTOKEN_KEY      = "fbtoken";
	public final static String FBNAME_KEY       = "fbname";
	/**
	 * Request code handed to authorize() for the authorization activity result.
	 */
	public final static int FB_REQUEST_CODE     = 132;

	private Activity mActivity = null;

	/**
	 * Created anew by each login(); openInviteViaWallDialog() creates one only while this is still
	 * null.
	 */
	public  Facebook facebook  = null;
	/**
	 * The one instance returned by getInstance(); it keeps a reference to the last non-null
	 * activity it was given.
	 */
	private static AFFacebook sThis = null;

    /**
     * Builds three placeholder cells, each from a layout, a string and a drawable resource, as a
     * new list on every call.
     */
    public static List<AFObject> getFakeStreamContent()
    {
        List<AFObject> dummiestream = new ArrayList<AFObject>();
        dummiestream.add( new AFButton( R.layout.simple_cell, R.string.Yourfriendjust, R.drawable.no_avatar ) );
        dummiestream.add( new AFButton( R.layout.button_cell, R.string.Checkouttheapps, R.drawable.login ) );
        dummiestream.add( new AFButton( R.layout.button_cell, R.string.Createlater, R.drawable.later ) );
        return dummiestream;
    }

	/**
	 * Objects made with this constructor are separate from the instance that getInstance()
	 * returns.
	 */
	public AFFacebook( Activity a )
	{
		mActivity = a;
	}

	public static AFFacebook getInstance( Activity activity )
	{
	    if ( sThis == null )
	    {
	        sThis = new AFFacebook( activity );
	    }
	    else
	    {
	        // A null activity keeps the previous one; a first call with null leaves mActivity
	        // null.
	        if ( activity != null )
	            sThis.mActivity = activity;
	    }

	    return sThis;
	}

	public boolean isAuth()
	{
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
	    String fbtoken = preferences.getString(AFFacebook.FBTOKEN_KEY, null);
	    // Only the token decides; the id and name keys are not checked.
	    return (fbtoken != null);
	}

	public void logOut()
	{
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
	    SharedPreferences.Editor e = preferences.edit();
	    // Putting null removes the key, so getString then returns its null default and isAuth()
	    // becomes false.
	    e.putString(AFFacebook.FBUID_KEY, null);
	    e.putString(AFFacebook.FBTOKEN_KEY, null);
	    e.putString(AFFacebook.FBNAME_KEY, null);
	    e.commit();

	    // The Norvinex logout may post a request to the server before it clears its own keys.
	    AFNorvinex.getAF( mActivity ).logOut();
	}

	public String getFBUID()
	{
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
	    return preferences.getString(AFFacebook.FBUID_KEY, null);
	}

	public String getFBTOKEN()
	{
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
	    return preferences.getString(AFFacebook.FBTOKEN_KEY, null);
    }

	public String getName()
	{
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
	    return preferences.getString(AFFacebook.FBNAME_KEY, null);
	}

	/**
	 * Every call creates a new Facebook object. After authorization, the profile is fetched and
	 * mapped to an Norvinex user. Errors are only printed.
	 */
	public void login( final DefaultActivity activity, final boolean changeTab )
	{
	    // Replaces any earlier Facebook object, so openInviteViaWallDialog() later uses the one
	    // from the latest login.
	    facebook = new Facebook(Config.getString("APPID"));
	    // The PERMS config value is cast to String[]; authorization runs in mActivity, not in the
	    // activity argument.
	    facebook.authorize( mActivity, (String[]) Config.getObject("PERMS"), FB_REQUEST_CODE, new Facebook.DialogListener()
	    {
	        public void onFacebookError( FacebookError e )
	        {
	            Log.e( TAG, "Facebook error (1): " + e );
	        }

	        public void onError( DialogError e )
	        {
	            Log.e( TAG, "Facebook error (2): " + e );
	        }

	        // display the data
	        public void onComplete( Bundle values )
	        {
	            Log.e( TAG, "Facebook complete " );
	            try
	            {
	                // The "me" reply must contain both id and name; if either is missing,
	                // JSONException skips saving and the screen callback alike.
	                JSONObject fb = new JSONObject( facebook.request("me") );
	                String fbuid = fb.getString("id");
	                String fbname = fb.getString("name");
	                // The access token comes from the bundle passed to onComplete, not from the
	                // profile reply.
	                String fbtoken = values.getString("access_token");

	                // getAF also rebinds AFNorvinex to mActivity, so its preference reads and
	                // writes use the same store as this class.
	                AFNorvinex af = AFNorvinex.getAF( mActivity );

	                // update AF token before use it
	                af.updateAFToken();

	                // The Facebook keys are saved only when an Norvinex id came back, so isAuth()
	                // stays false if the mapping fails.
	                String afuid = af.getUserIDFromFacebook( fbuid, fbtoken );
	                if ( afuid != null )
	                {
    	                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
    	                SharedPreferences.Editor e = preferences.edit();
    	                e.putString(AFFacebook.FBUID_KEY, fbuid);
    	                e.putString(AFFacebook.FBNAME_KEY, fbname);
    	                e.putString(AFFacebook.FBTOKEN_KEY, fbtoken);
    	                e.commit();
	                }

	                // Runs whether or not an Norvinex id was obtained.
	                if ( activity != null )
	                    activity.initFacebook( fbuid, changeTab );
	            }
                catch( MalformedURLException e )
                {
	                // Failures are only printed; the screen gets no callback and nothing is saved.
	                e.printStackTrace();
	            }
                catch( IOException e )
                {
	                e.printStackTrace();
	            }
	            catch( JSONException e )
	            {
	                e.printStackTrace();
	            }
	        }
	        @Override
	        public void onCancel()
	        {
	            Log.e( TAG, "Facebook cancel" );
	        }
	    });
	}

	/**
	 * Same flow as the other login, but on success it starts the settings screen's
	 * FacebookSettingsAsyncTask instead of calling initFacebook; the log tags (3) and (4) tell the
	 * two flows apart.
	 */
	public void login( final SettingsActivity activity )
	{
	    facebook = new Facebook(Config.getString("APPID"));
	    facebook.authorize(mActivity, (String[]) Config.getObject("PERMS"), FB_REQUEST_CODE, new Facebook.DialogListener()
	    {
	        public void onFacebookError( FacebookError e )
	        {
	            Log.e( TAG, "Facebook error (3): " + e );
	        }

	        public void onError( DialogError e )
	        {
	            Log.e( TAG, "Facebook error (4): " + e );
	        }

	        // display the data
	        public void onComplete( Bundle values )
	        {
	            Log.e( TAG, "Facebook complete " );
	            try
	            {
	                JSONObject fb = new JSONObject( facebook.request( "me" ) );
	                String fbuid = fb.getString("id");
	                String fbname = fb.getString("name");
	                String fbtoken = values.getString("access_token");

	                AFNorvinex af = AFNorvinex.getAF( mActivity );

	                // update AF token before use it
	                af.updateAFToken();

	                // The Facebook keys are saved only when an Norvinex id came back.
	                String afuid = af.getUserIDFromFacebook( fbuid, fbtoken );
	                if ( afuid != null )
	                {
	                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
	                    SharedPreferences.Editor e = preferences.edit();
	                    e.putString(AFFacebook.FBUID_KEY, fbuid);
	                    e.putString(AFFacebook.FBNAME_KEY, fbname);
	                    e.putString(AFFacebook.FBTOKEN_KEY, fbtoken);
	                    e.commit();
	                }

	                if ( activity != null )
	                {
	                    // Started whether or not a user id came back, provided the profile read
	                    // succeeded.
	                    activity.new FacebookSettingsAsyncTask().execute();
	                }
	            }
                catch( MalformedURLException e )
                {
	                e.printStackTrace();
	            }
                catch( IOException e )
                {
	                e.printStackTrace();
	            }
	            catch( JSONException e )
	            {
	                e.printStackTrace();
	            }
	        }
	        @Override
	        public void onCancel()
	        {
	            Log.e( TAG, "Facebook cancel" );
	        }
	    });
	}

	public void openInviteViaWallDialog( final View peopleCell, final String facebookId )
    {
	    // An object from an earlier login() is reused; otherwise a new, not yet authorized one is
	    // created here.
	    if (facebook == null)
	    {
	        Log.w(TAG, "openInviteViaWallDialog: facebook is null");
	        facebook = new Facebook(Config.getString("APPID"));
	    }

	    String url = Config.getString("FBLINK");

	    // Facebook dialog for invitation
        Bundle params = new Bundle();
        params.putString( "to", facebookId );
        params.putString( "link", url );
        // Builds a JSON string of the form {"name" : "<resource text>", "link" : "<FBLINK>"} by
        // concatenation.
        params.putString( "actions", "{\"name\" : \"" + mActivity.getString(R.string.getappsfire) + "\", \"link\" : \"" + url + "\"}" );
        facebook.dialog( mActivity, "feed", params, new Facebook.DialogListener()
        {
            @Override
            public void onComplete( Bundle values )
            {
                // A post_id in the result means the post was made; without one the invite button
                // is shown again.
                String postId = values.getString( "post_id" );
                if ( postId != null )
                {
                    // FBInvited
                    AFDB DB = AFDB.getDBSync(mActivity);
                    DB.addInvite(facebookId);
                    AFDB.release();
                    markAsInvited();
                }
                else
                {
                    displayInviteButton();
                }
            }

            @Override
            public void onFacebookError( FacebookError e )
            {
                Log.e( TAG, "facebook error (5): ", e );
                displayError();
            }

            @Override
            public void onError( DialogError e )
            {
                Log.e( TAG, "error: ", e );
                displayError();
            }

            @Override
            public void onCancel()
            {
                displayInviteButton();
            }

            // Shows a toast and writes error text into the action view, leaving the visibility of
            // both views as it was.
            private void displayError()
            {
                Toast.makeText(mActivity, R.string.errorinvite, Toast.LENGTH_LONG).show();
                final TextView actionView = (TextView) peopleCell.findViewById(R.id.people_action);
                actionView.setText(R.string.ErrorItalic);
            }

            // Shows the invite button and hides the action text.
            private void displayInviteButton()
            {
                peopleCell.findViewById(R.id.textViewInvite).setVisibility(View.VISIBLE);
                peopleCell.findViewById(R.id.people_action).setVisibility(View.GONE);
            }

            // The reverse of displayInviteButton(): hides the button, shows the action text set to
            // invited and confirms with a toast.
            private void markAsInvited() {
                peopleCell.findViewById(R.id.textViewInvite).setVisibility(View.GONE);
                TextView actionView = (TextView) peopleCell.findViewById(R.id.people_action);
                actionView.setVisibility(View.VISIBLE);
                actionView.setText(R.string.invited);
                Toast.makeText(mActivity, R.string.invitesent, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
