/*
 * Maps trigger strings to a target object and the name of one of its public methods, and calls
 * that method by reflection when a notification fires the trigger. put registers a trigger or
 * replaces an existing one. launchInAppAction looks the trigger up and invokes the method with the
 * notification's argument; on success it closes the notification wall if one is open.
 */
package com.norvinex.appbooster.jar;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class af_InAppActionManager {
    private static final String TAG = "af_InAppActionManager";

    private Map<String, InAppObject> mInAppActions;
    
    af_InAppActionManager() {
    	mInAppActions = new ConcurrentHashMap<String, InAppObject>();
    }

    private final class InAppObject {
        Object mTheObject;
        String mMethodName;
        
        InAppObject(Object theObject, String methodName) {
            mTheObject = theObject;
            mMethodName = methodName;
        }
    }
    
    /**
     * A registration with a null or empty trigger or method name, or a null object, is ignored
     * without any notice.
     */
    void put(String trigger, Object theObject, String methodName) {
    	if (trigger != null && theObject != null && methodName != null
            && trigger.length() > 0 && methodName.length() > 0) {
    		mInAppActions.put(trigger, new InAppObject(theObject, methodName));
    	}
    }

    void launchInAppAction(String trigger, String arg) {
        if (trigger != null && trigger.length() > 0) {
            InAppObject o = mInAppActions.get(trigger);
            if (o != null) {
               try {
                	// getMethod finds only a public method, possibly inherited, whose single
                	// parameter type is exactly String; a null argument is passed as an empty
                	// string.
                	o.mTheObject.getClass()
                		.getMethod(o.mMethodName, String.class)
                		.invoke(o.mTheObject, ((arg == null) ? "" : arg));
                    af_NotificationsWall nw = 
                		af_NotificationsManager
                		.getInstance().getNotificationWall();
                    if (nw != null) {
                        nw.close(false);
                    }
                } catch (IllegalArgumentException e1) {
                    Log.e(TAG, "Error: ", e1);
                } catch (SecurityException e1) {
                    Log.e(TAG, "Error: ", e1);
                } catch (IllegalAccessException e1) {
                    Log.e(TAG, "Error: ", e1);
                } catch (InvocationTargetException e1) {
                    Log.e(TAG, "Error: ", e1);
                } catch (NoSuchMethodException e1) {
                    Log.e(TAG, "Error: ", e1);
                }
            }
        }
    }
}
