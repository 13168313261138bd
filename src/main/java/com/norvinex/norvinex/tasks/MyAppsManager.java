/*
 * Fills the sections of a stream list adapter with app lists read from the local database, and
 * sets up device and push registration when started. start() does nothing while mRun is set.
 * Otherwise it starts device registration (only when AppList is empty) and GCM registration, then
 * saves the activity in c, opens the database and starts a loading task with this manager.
 * buildStreams() fills or removes each named stream, clears mRun and releases the database.
 * setNewAdapter() queues a replacement adapter, which buildStreams() swaps in before and after its
 * pass. stop() cancels any pending token upload and tears down the GCM registrar.
 */
package com.norvinex.norvinex.tasks;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.norvinex.norvinex.Config;
import com.norvinex.norvinex.ListActivityModel;
import com.norvinex.norvinex.R;
import com.norvinex.norvinex.adapter.StreamsAdapter;
import com.norvinex.norvinex.data.AFApp;
import com.norvinex.norvinex.data.AFDB;
import com.norvinex.norvinex.data.AFStream;
import com.norvinex.norvinex.tools.Reflect;
import com.norvinex.norvinex.tools.StorageManager;
import com.norvinex.norvinex.tools.WebServices;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class MyAppsManager
{
    private static final String        TAG                    = "MyAppsManager";

    /**
     * Adapter whose streams buildStreams() fills; it is replaced only through
     * updateStreamsAdapter().
     */
    StreamsAdapter                     mStreamsAdapter        = null;
    /**
     * Replacement adapter queued by setNewAdapter(); updateStreamsAdapter() takes it and sets this
     * back to null.
     */
    private StreamsAdapter             mNewStreamsAdapter     = null;
    private LoadingLocalApplicationAsyncTask mLoading;

    /**
     * start() clears this when it is not empty, and starts the device registration thread only
     * when it is empty.
     */
    ArrayList<AFApp> AppList = new ArrayList<AFApp>();
    /**
     * Activity saved by start(); buildStreams() uses it for the database, system services and
     * strings, so start() must run before buildStreams().
     */
    ListActivityModel c;
    AFDB    DB;

    MyAppsAsyncTask            myapps;
    /**
     * True from the end of start() until buildStreams() finishes, and while true start() does
     * nothing; volatile so that isRunning() sees writes made on other threads.
     */
    private volatile boolean   mRun                   = false;
    /**
     * Background upload of the push token; onPostExecute sets it back to null, so stop() only
     * cancels one that has not finished.
     */
    AsyncTask<Void, Void, Void> mRegisterTask;

    public MyAppsManager(StreamsAdapter streamsAdapter)
    {
        mStreamsAdapter = streamsAdapter;
    }

    public void setNewAdapter(StreamsAdapter streamAdapter)
    {
        mNewStreamsAdapter = streamAdapter;
    }

    public synchronized void start(final ListActivityModel _c)
    {
        if (!mRun)
        {
        	if( AppList.size() == 0 )
        	{
        		final ListActivityModel context = _c;
        		// Device registration runs on its own thread so that start() does not wait for it.
        		Thread t = new Thread()
        		{
        			public void run()
        			{
		        		WebServices.registerDevice( context );
        			}
        		};
        		t.start();
        	}
        	else
        	{
        		AppList.clear();
        	}

            // Registration to google
            if( Reflect.tryGetSDK() > 7 )
            {
            	try
            	{
            		// checkDevice throws UnsupportedOperationException when the device lacks GCM
            		// support; the catch below logs it and skips the rest of the registration, but
            		// the loading below still runs.
            		GCMRegistrar.checkDevice(_c);
            		final String regId = GCMRegistrar.getRegistrationId(_c);
            		// An empty id means the device is not yet registered with GCM, so a
            		// registration is requested; its result arrives later and not in this method.
            		if (regId.equals(""))
            		{
            			GCMRegistrar.register(_c, Config.getString("SENDER_ID"));
            		}
            		else if ( GCMRegistrar.isRegisteredOnServer(_c) )
            		{
            			// Device is already registered on GCM and on the server.
            			Log.v(TAG,  "Already registered");
            		}
            		else
            		{
            			// Try to register again, but not in the UI thread. It's also necessary to cancel the asyncTask in onDestroy().
            			Log.i(TAG, "Register again on server");
            			final Context context = _c;
            			mRegisterTask = new AsyncTask<Void, Void, Void>()
						{
            				@Override
            				protected Void doInBackground(Void... params)
            				{
            					// Register on App server.
            					String ret = WebServices.sendPushToken(context, regId);
            					// Anything but an exact "ACK" reply, null included, undoes the GCM
            					// registration as well.
            					if( ret == null || !ret.equals("ACK") )
            					{
            						// At this stage the device is registered on GCM, but not on the server.
                                    GCMRegistrar.unregister( context );
            					}
            					return null;
            				}

							@Override
							protected void onPostExecute(Void result)
							{
								// Clearing the field tells stop() that there is nothing left to
								// cancel; a cancelled task gets onCancelled instead, so the field
								// then keeps its value.
								mRegisterTask = null;
							}

						};
						mRegisterTask.execute(null, null, null);
            		}
            	}
            	catch (UnsupportedOperationException e)
            	{
            	    Log.e(TAG, "Device doesn't support GCM", e);
            	}
            }

            // c and DB are set before the loading task starts, because the task is given this
            // manager and buildStreams() reads c.
            c = _c;
            mLoading = new LoadingLocalApplicationAsyncTask();
            DB = AFDB.getDBSync(_c);
            mLoading.execute(this);
            // Set only after the task is launched; from here until buildStreams() clears it,
            // further start() calls are ignored.
            mRun = true;
        }
    }

    /**
     * Leaves mRun and the loading task alone; only push registration state is torn down.
     */
    public synchronized void stop( Context c )
    {
    	if(mRegisterTask != null)
    		mRegisterTask.cancel(true);

    	if( Reflect.tryGetSDK() > 7 )
        {
	    	try
	    	{
	    		// Errors from GCMRegistrar.onDestroy are logged and swallowed, so stop() does not
	    		// throw on them.
	    		GCMRegistrar.onDestroy(c);
	    	}
	    	catch (RuntimeException e)
	    	{
	    		Log.e(TAG,  "Error while destroying GCMRegistrar: " + e.getMessage());
	    	}
        }
    }

    /**
     * Each section is looked up by key in the current adapter and skipped when absent. A query
     * that returns nothing removes the section; otherwise the list becomes its cells in APPS mode
     * and the adapter is notified. alreadyAddedPnames goes to every query, but only the recent
     * section adds to it, so only the outdated and others queries see it filled.
     */
    public void buildStreams()
    {
        AFStream stream;
        List<AFApp> appsMovable = null;
        List<AFApp> appsRecent = null;
        List<AFApp> appsLastAdded = null;

        // Opened again here; AFDB.release() at the end of this method is the matching call.
        DB = AFDB.getDBSync( c );
        List<String> alreadyAddedPnames = new ArrayList<String>();

        // Takes any adapter queued since start() before the first lookup.
        updateStreamsAdapter();

        stream = mStreamsAdapter.getStream("last_added", null);
        if (stream != null)
        {
            appsLastAdded = DB.getLastAdded(c, alreadyAddedPnames);

            if (appsLastAdded.size() > 0)
            {
                stream.mode = AFStream.MODE.APPS;
                stream.cells = appsLastAdded;
                mStreamsAdapter.notifyDataSetChanged();
            }
            else
            {
                mStreamsAdapter.removeStream(stream);
            }
        }

        //
        // Apps that can be moved to SD
        //

        stream = mStreamsAdapter.getStream("movable", null);
        if (stream != null)
        {
            appsMovable = DB.getMovabled(c, alreadyAddedPnames);

            int appsMovableSize = appsMovable.size();
            if (appsMovableSize > 0)
            {
                // Update StorageManager
                StorageManager manager = StorageManager.getStorageManager(c);
                // Hands the same movable list to the StorageManager for this context before the
                // section shows it.
                manager.setAppsMovableOnSD(appsMovable);

                // Appends the count to the current title: a title "Movable" with 4 apps becomes
                // "Movable (4)".
                stream.title = String.format("%s (%d)", stream.title, appsMovableSize);
                stream.mode = AFStream.MODE.APPS;
                stream.cells = appsMovable;
                stream.button_caption = c.getString(R.string.MoveAll);
                mStreamsAdapter.notifyDataSetChanged();
            }
            else
            {
                mStreamsAdapter.removeStream(stream);
            }
        }

        //
        // Last-Recent used
        //

        stream = mStreamsAdapter.getStream("recentsapps", null);
        if( stream != null )
        {
            ActivityManager am = (ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for every recent task, and RECENT_WITH_EXCLUDED also returns
            // tasks that are hidden from the recents list.
            List<ActivityManager.RecentTaskInfo> recents = am.getRecentTasks(Integer.MAX_VALUE, ActivityManager.RECENT_WITH_EXCLUDED );
            List<String> rpnames = new ArrayList<String>();
            for( Iterator<ActivityManager.RecentTaskInfo> ri = recents.iterator() ; ri.hasNext() ; )
            {
            	ActivityManager.RecentTaskInfo ra = ri.next();
            	// Tasks without a base intent are skipped, as no package can be read from them.
            	if( ra.baseIntent != null )
            		rpnames.add( ra.baseIntent.getComponent().getPackageName() );
            }
            // remove norvinex
            rpnames.remove( c.getPackageName() );

            // With no recent packages, this stream is removed.
            if (rpnames.isEmpty())
                mStreamsAdapter.removeStream(stream);
            else
            {
                // Recent packages are added so that the outdated and others queries can leave them
                // out.
                alreadyAddedPnames.addAll(rpnames);
                appsRecent = DB.getAppsFromPnames(c, rpnames);
                if( appsRecent.isEmpty())
                {
                    mStreamsAdapter.removeStream(stream);
                }
                else
                {
                    stream.mode = AFStream.MODE.APPS;
                    stream.cells = appsRecent;
                    mStreamsAdapter.notifyDataSetChanged();
                }
            }
        }

        stream = mStreamsAdapter.getStream("outdated_apps", null);
        if (stream != null)
        {
            List<AFApp> appoutdated = DB.getOutdated(c, alreadyAddedPnames);

            if (appoutdated.size() > 0)
            {
                stream.mode = AFStream.MODE.APPS;
                stream.cells = appoutdated;
                mStreamsAdapter.notifyDataSetChanged();
            }
            else
            {
                mStreamsAdapter.removeStream(stream);
            }
        }

        // Others
        stream = mStreamsAdapter.getStream("othersapps", null);
        if( stream != null )
        {
            // The database leaves out only the recent packages; last-added and movable apps are
            // taken out afterwards by removeAll, which compares AFApp objects with equals().
            List<AFApp> appsrest = DB.getAppsExceptPnames(c, alreadyAddedPnames);

            // remove lastadded, moved on SD or recent
            if (appsLastAdded != null)
                appsrest.removeAll(appsLastAdded);
            if (appsMovable != null)
                appsrest.removeAll(appsMovable);
            if (appsRecent != null)
                appsrest.removeAll(appsRecent);

            if (appsrest.isEmpty())
            {
                mStreamsAdapter.removeStream(stream);
            }
            else
            {
                stream.cells = appsrest;
                stream.mode = AFStream.MODE.APPS;
                mStreamsAdapter.notifyDataSetChanged();
            }
        }

        // If an adapter was queued while this pass ran, it is swapped in and the whole build runs
        // again on it; the recursion stops once a pass ends with nothing queued.
        if (updateStreamsAdapter())
        {
            buildStreams();
        }

        // Clearing the flag lets the next start() call run.
        mRun = false;
        
        AFDB.release();
    }

    public boolean isRunning()
    {
        return mRun;
    }

    /**
     * Returns true only when a queued adapter was actually swapped in.
     */
    private boolean updateStreamsAdapter()
    {
        boolean updated = false;
        if (mNewStreamsAdapter != null)
        {
            mStreamsAdapter = mNewStreamsAdapter;
            mNewStreamsAdapter = null;
            updated = true;
        }
        return updated;
    }
    
    
}
