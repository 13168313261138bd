/*
 * Decides whether a notification may be shown by matching filters sent by the server against
 * values the app has recorded. The app stores values by key through the put overloads into one
 * process-wide instance. getFiltersFromJSON turns a notification's "filters" JSON array into
 * CustomFilterObject entries, each with a key, a typed value and an operator checked by setOp.
 * displayNotification then tests each entry against the stored value of the same key and shows the
 * notification only if all of them pass. Keys are lowercased on both sides, so matching ignores
 * their case.
 */
package com.norvinex.appbooster.jar;

import android.util.Log;

import com.norvinex.appbooster.jar.tools.af_Notification;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class af_CustomFilterManager {
	private static final String TAG = "af_CustomFilterManager";
	private static final String JSON_OP_KEY = "op";
	private static final String NULL_STR = "null";
	private static final af_CustomFilterManager mThis = new af_CustomFilterManager();
    /**
     * OP_KEYS and OP_OPS are parallel arrays: the operator text at index i, matched ignoring case,
     * selects the enum at the same index, so "!in" maps to NOT_IN. Both arrays must keep the same
     * order and length.
     */
    private static final String [] OP_KEYS = new String[]{"lt",	"le", "eq",
        										"ne", "gt", "ge", "in", "!in",};
	private static final CustomFilterOp[] OP_OPS = new CustomFilterOp[]{CustomFilterOp.LESS_THAN, 
													CustomFilterOp.LESS_OR_EQUAL, CustomFilterOp.EQUAL,
													CustomFilterOp.NOT_EQUAL, CustomFilterOp.GREATER_THAN, 
													CustomFilterOp.GREATER_OR_EQUAL, CustomFilterOp.IN, 
													CustomFilterOp.NOT_IN,};
	/**
	 * Holds the values set by the app, keyed by lowercased key; a later put with the same key
	 * replaces the earlier value.
	 */
	private ConcurrentHashMap<String, CustomFilterObject> mFilters;
	enum CustomFilterType { STRING, NUMBER, LIST }
	enum CustomFilterOp { LESS_THAN, LESS_OR_EQUAL, EQUAL, NOT_EQUAL, GREATER_THAN, GREATER_OR_EQUAL, IN, NOT_IN, }
	    
	private af_CustomFilterManager() {
		mFilters = new ConcurrentHashMap<String, CustomFilterObject>();
	}
	
	/**
	 * Holds one typed value plus an optional key and operator. Only the value field that matches
	 * mType is set and the other two stay null, so the comparisons in displayNotification depend
	 * on the type.
	 */
	public final class CustomFilterObject {
		private CustomFilterType mType;
		private CustomFilterOp mOp;
		private String mStringValue;
		private BigDecimal mNumberValue;
		private List<String> mListValues;
		private String mKey;
		
		CustomFilterObject(String value) {
			mKey = null;
			mOp = null;
			mType = CustomFilterType.STRING;
			mStringValue = value;
		}
		
		CustomFilterObject(BigDecimal value) {
			mKey = null;
			mOp = null;
			mType = CustomFilterType.NUMBER;
			mNumberValue = value;
		}
		
		CustomFilterObject(List<String> values) {
			mKey = null;
			mOp = null;
			mType = CustomFilterType.LIST;
			mListValues = values;
		}
		
		void setKey(String key) {
			mKey = key;
		}
		
		String getKey() {
			return mKey;
		}
		
		String getString() {
			return mStringValue;
		}
		
		BigDecimal getNumber() {
			return mNumberValue;
		}
		
		List<String> getList() {
			return mListValues;
		}
		
		CustomFilterType getType() {
			return mType;
		}
		
		/**
		 * Parses the operator text and drops it, leaving mOp null, when it does not suit the value
		 * type: LIST keeps only IN and NOT_IN, STRING keeps only EQUAL and NOT_EQUAL, and NUMBER
		 * keeps everything except IN and NOT_IN. Null or the text "null" defaults to EQUAL for
		 * STRING and NUMBER and to IN for LIST. Unknown text leaves mOp null, as the constructor
		 * set it. Example: a STRING value with "gt" ends with a null operator.
		 */
		void setOp(String op) {
			if (op != null && !op.equalsIgnoreCase(NULL_STR)) {
				for (int i = 0, len = OP_KEYS.length; i < len; i++) {
					if (op.equalsIgnoreCase(OP_KEYS[i])) {
						mOp = OP_OPS[i];
						break;
					}
				}
			} else {
				if (mType.equals(CustomFilterType.STRING)
					|| mType.equals(CustomFilterType.NUMBER)) {
					mOp = CustomFilterOp.EQUAL;
				} else if (mType
					.equals(CustomFilterType.LIST)) {
					mOp = CustomFilterOp.IN;
				}
			}
			/* Check supported operator by type */
			if (mOp != null) {
				/* String and number type cases */
				if (mType.equals(CustomFilterType.LIST)) {
					if (mOp.equals(CustomFilterOp.EQUAL)
						|| mOp.equals(CustomFilterOp.NOT_EQUAL)) {
						mOp = null;
					}
				}
				
				/* Number type cases */
				if (mOp != null && !mType.equals(CustomFilterType.NUMBER)) {
					if (mOp.equals(CustomFilterOp.LESS_THAN)
						|| mOp.equals(CustomFilterOp.LESS_OR_EQUAL)
						|| mOp.equals(CustomFilterOp.GREATER_THAN)
						|| mOp.equals(CustomFilterOp.GREATER_OR_EQUAL)) {
						mOp = null;
					}
				}
				
				/* List type cases */
				if (mOp != null && !mType.equals(CustomFilterType.LIST)) {
					if (mOp.equals(CustomFilterOp.IN)
						|| mOp.equals(CustomFilterOp.NOT_IN)) {
						mOp = null;
					}
				}
			}
		}
		
	}
	
	public static af_CustomFilterManager getInstance() {
		return mThis;
	}
	
    /**
     * Each overload lowercases the key, so the key must not be null; the stored key then matches
     * server keys, which getFiltersFromJSON also lowercases.
     */
    void put(String key, String value) {
        mFilters.put(key.toLowerCase(), new CustomFilterObject(value));
    }
    
    /**
     * A long becomes an exact BigDecimal, so put("age", 21) compares equal to a server value of 21
     * or 21.0.
     */
    void put(String key, long value) {
        mFilters.put(key.toLowerCase(), new CustomFilterObject(new BigDecimal(value)));
    }
    
    void put(String key, BigDecimal value) {
        mFilters.put(key.toLowerCase(), new CustomFilterObject(value));
    }
    
    void put(String key, List<String> value) {
        mFilters.put(key.toLowerCase(), new CustomFilterObject(value));
    }
	
	/**
	 * Returns true when the notification carries no filters. Otherwise it tests each filter in
	 * order, and the first failure stops the loop with false. A filter fails when its key is
	 * empty, when the app never stored that key, or when setOp left its operator null. Example:
	 * the server filter {"age": 18, "op": "ge"} against put("age", 21) gives 21 compareTo 18 = 1,
	 * which is not below zero, so the filter passes.
	 */
	boolean displayNotification(af_Notification note) {
		boolean display = true;
		CustomFilterOp op;
		CustomFilterObject customFilterInApp, customFilterServer;
		String key;
		List <CustomFilterObject> filters;
		boolean logEnabled = af_NotificationsManager.isLoggingEnabled();
		
		filters = note.filters;
		
		if (filters != null && filters.size() > 0) {
			if (logEnabled) Log.d(TAG, "Checking filters...");
			for (Iterator <CustomFilterObject> 
				iterator = filters.iterator();
				iterator.hasNext(); ) {
				customFilterInApp = null;
				customFilterServer = iterator.next();
				op = customFilterServer.mOp;
				key = customFilterServer.getKey();
				if (logEnabled) Log.d(TAG, "Key: "+key);
				
				// A null or empty key never looks up a value, so it falls into the else branch
				// below and hides the notification.
				if (key != null && key.length() > 0) {
					customFilterInApp = mFilters.get(key);
				}
				
				if (customFilterInApp != null && op != null) {
					if (op.equals(CustomFilterOp.LESS_THAN)) {
						if (logEnabled) 
							Log.d(TAG, "op: <");
						// BigDecimal.compareTo ignores scale, so an app value of 1.0 and a server
						// value of 1.00 count as equal in every numeric branch. An app value that is
						// not a NUMBER fails every order comparison.
						if (customFilterInApp.getType() != CustomFilterType.NUMBER || customFilterInApp.getNumber().compareTo(customFilterServer.getNumber()) >= 0) {
							display = false;
							if (logEnabled) 
								Log.d(TAG, "WRONG: "+ customFilterInApp.getNumber() + " >= " +
									customFilterServer.getNumber());
							break;
						}
					} else if (op.equals(CustomFilterOp.LESS_OR_EQUAL)) {
						if (logEnabled) Log.d(TAG, "op: <=");
						if (customFilterInApp.getType() != CustomFilterType.NUMBER || customFilterInApp.getNumber().compareTo(customFilterServer.getNumber()) > 0) {
							display = false;
							if (logEnabled) 
								Log.d(TAG, "WRONG: "+ customFilterInApp.getNumber() + " > " +
										customFilterServer.getNumber());
							break;
						}
					} else if (op.equals(CustomFilterOp.EQUAL)) {
						if (logEnabled) Log.d(TAG, "op: ==");
						// Strings compare ignoring case. Any app value that is not a STRING is
						// compared as a number; values of two different types are unequal.
						if (customFilterInApp.getType() == CustomFilterType.STRING) {
							if (!customFilterInApp.getString().equalsIgnoreCase(customFilterServer.getString())) {
								display = false;
								if (logEnabled) 
									Log.d(TAG, "WRONG: "+ customFilterInApp.getString() + " != " +
											customFilterServer.getString());
								break;
							}
						} else {
							if (customFilterInApp.getType() != customFilterServer.getType() || customFilterInApp.getNumber().compareTo(customFilterServer.getNumber()) != 0) {
								display = false;
								if (logEnabled) 
									Log.d(TAG, "WRONG: "+ customFilterInApp.getNumber() + " != " +
											customFilterServer.getNumber());
								break;
							}
						}
					} else if (op.equals(CustomFilterOp.NOT_EQUAL)) {
						if (logEnabled) Log.d(TAG, "op: !=");
						if (customFilterInApp.getType() == CustomFilterType.STRING) {
							if (customFilterInApp.getString().equalsIgnoreCase(customFilterServer.getString())) {
								display = false;
								if (logEnabled) 
									Log.d(TAG, "WRONG: "+ customFilterInApp.getString() + " == " +
											customFilterServer.getString());
								break;
							}
						} else {
							// NOT_EQUAL passes when the two values have different types; only a
							// numeric match of the same type hides the notification.
							if (customFilterInApp.getType() == customFilterServer.getType() && customFilterInApp.getNumber().compareTo(customFilterServer.getNumber()) == 0) {
								display = false;
								if (logEnabled) 
									Log.d(TAG, "WRONG: "+ customFilterInApp.getNumber() + " == " +
											customFilterServer.getNumber());
								break;
							}
						}
					} else if (op.equals(CustomFilterOp.GREATER_THAN)) {
						if (logEnabled) Log.d(TAG, "op: >");
						if (customFilterInApp.getType() != CustomFilterType.NUMBER || customFilterInApp.getNumber().compareTo(customFilterServer.getNumber()) <= 0) {
							display = false;
							if (logEnabled) 
								Log.d(TAG, "WRONG: "+ customFilterInApp.getNumber() + " <= " +
										customFilterServer.getNumber());
							break;
						}
					} else if (op.equals(CustomFilterOp.GREATER_OR_EQUAL)) {
						if (logEnabled) Log.d(TAG, "op: >=");
						if (customFilterInApp.getType() != CustomFilterType.NUMBER || customFilterInApp.getNumber().compareTo(customFilterServer.getNumber()) < 0) {
							display = false;
							if (logEnabled) 
								Log.d(TAG, "WRONG: "+ customFilterInApp.getNumber() + " >= " +
										customFilterServer.getNumber());
							break;
						}
					} else if (op.equals(CustomFilterOp.IN)) {
						if (logEnabled) Log.d(TAG, "op: in");
						// IN needs at least one entry shared by the app list and the server list,
						// and NOT_IN needs none. An app value that is not a LIST has a null list,
						// which makes IN fail and NOT_IN pass.
						if (!checkInOrNotIn(customFilterInApp.getList(), customFilterServer.getList())) {
							display = false;
							if (logEnabled) Log.d(TAG, "WRONG: NOT IN");
							break;
						}
					} else if (op.equals(CustomFilterOp.NOT_IN)) {
						if (logEnabled) Log.d(TAG, "op: !in");
						if (checkInOrNotIn(customFilterInApp.getList(), customFilterServer.getList())) {
							display = false;
							if (logEnabled) Log.d(TAG, "WRONG: IN");
							break;
						}
					}
				} else {
					// Every filter is mandatory, so a missing app value or a rejected operator
					// hides the notification.
					display = false;
					if (logEnabled) Log.i(TAG, "No custom filter specified or operator is null");
					break;
				}
			}
		}

		return display;
	}
	
	/**
	 * Returns true if any entry of the first list equals any entry of the second, ignoring case;
	 * the inner break plus the outer check stop at the first match. Either list being null gives
	 * false. Example: ["beta","vip"] against ["VIP"] gives true.
	 */
	boolean checkInOrNotIn(List <String> customFilterListValues, List <String> serverListValues) {
		boolean in = false;
		
		if (customFilterListValues != null && serverListValues != null) {
			/* Check both list match */
			for (String customFilterGroupName : customFilterListValues) {
				for (String serverGroupName : serverListValues) {
					if (customFilterGroupName.equalsIgnoreCase(serverGroupName)) {
						in = true;
						break;
					}
				}
				
				if (in) {
					break;
				}
			}
		}
		
		return in;
	}
	
	/**
	 * Builds one CustomFilterObject for each object in the "filters" array. The "op" member, in
	 * any letter case, becomes the operator and each other member becomes the key and value. A
	 * JSON array becomes a LIST of its entries as strings, a JSON string becomes a STRING, and
	 * anything else becomes a NUMBER parsed from its text form. Returns an empty list when
	 * "filters" is absent.
	 */
	public List<CustomFilterObject> getFiltersFromJSON(JSONObject json) {
		List <CustomFilterObject> notifFilters = new ArrayList<CustomFilterObject>();
		JSONArray jsonArr = json.optJSONArray("filters");
		String opKey;

		if (jsonArr != null) {
			for (int i = 0, len = jsonArr.length(); i < len; i++) {
				JSONObject innerObj;
				opKey = null;
				CustomFilterObject customFilter = null;
				
				// A JSONException is logged and drops only this entry; the loop continues with the
				// next one.
				try {
					innerObj = jsonArr.getJSONObject(i);
					for (Iterator <String> iterator = innerObj.keys();
							iterator.hasNext(); ) {
						String key = iterator.next();
						Object obj;
						// The operator may come before or after the value member, because it is
						// applied only after all members have been read.
						if (key.equalsIgnoreCase(JSON_OP_KEY)) {
							opKey = innerObj.optString(key);
						} else {
							obj = innerObj.get(key);
							if (obj instanceof JSONArray) {
								JSONArray jsonListArr = innerObj.getJSONArray(key);
								List <String> jsonListValues = new ArrayList<String>();
								for (int j = 0, lenJ = jsonListArr.length(); j < lenJ; j++) {
									jsonListValues.add(jsonListArr.optString(j));
								}
								customFilter = this.new CustomFilterObject(jsonListValues);
							} else if (obj instanceof String) {
								customFilter = this.new CustomFilterObject((String) obj);
							} else {
								// Numbers are read back through optString, so 18 becomes "18" and
								// 1.5 becomes "1.5" before BigDecimal parses them.
								customFilter = this.new CustomFilterObject(new BigDecimal(innerObj.optString(key)));
							}
							// Each non-op member replaces customFilter, so when an object has
							// several of them, only the last one the key iterator yields is kept.
							customFilter.setKey(key.toLowerCase());
						}
					}
					// setOp runs only after the value type is known, because the operators it
					// allows depend on that type.
					customFilter.setOp(opKey);
					notifFilters.add(customFilter);
				} catch (JSONException e) {
					Log.e(TAG, "Error: ", e);
				}
			}
		}
		
		return notifFilters;
	}
}
