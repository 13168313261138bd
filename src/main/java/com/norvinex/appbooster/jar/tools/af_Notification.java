/*
 * Holds one notification's parsed fields plus local display state (read, priority, printCount,
 * lastPrinted), which af_db keeps in its own columns. Instances are ordered by priority and then
 * by release date, and are equal to one another by id alone. merge refreshes the server-side
 * content from another instance while leaving that local state untouched.
 */
package com.norvinex.appbooster.jar.tools;

import com.norvinex.appbooster.jar.af_CustomFilterManager;

import java.util.List;

public class af_Notification implements Comparable<af_Notification>{
	
	public Integer id;
	public String title;
	public String content;
	public int type;
	public String packageName;
	public String iconurl;
	public String smalliconurl;
	public String url;
	public String action;
	public Long release_date;
	/**
	 * af_db compares this against the current time in seconds, and 0 means it never expires.
	 */
	public Long expiration_date;
	public boolean read = false;
	/**
	 * Lower values sort first. The parsed default is 2, and af_db sets 999 when a dropToBottom
	 * notification is marked read.
	 */
	public int priority;
	public int printCount;
	public long lastPrinted;
	public String metadata;
	public String target_appid;
	public boolean dropToBottom;
	public int count;
	public Integer bgcolor;
	public boolean sponsored;
	public boolean goOut;
	public String moreLabel;
	public String moreImage;
	public String sponsoredLabel;
	public boolean test;
	
	public int maxRepeatCount;
	public long repeatInterval;
	public String inAppActionTrigger;
	public String inAppActionArg;
	public List<af_CustomFilterManager.CustomFilterObject> filters;

	/**
	 * Sorts in ascending priority, so priority 2 comes before 3. On equal priority, the later
	 * release_date comes first. Two with the same priority and release_date compare as 0.
	 */
	@Override
	public int compareTo(af_Notification another) {
		return this.priority != another.priority ? (this.priority > another.priority ? 1 : -1)
			   : another.release_date.compareTo(this.release_date);
	}
	
	@Override
	public boolean equals(Object other) {
		// Only ids are compared; title, type and every other field are ignored, so two parses of
		// the same entry are equal.
		Integer otherId = ((af_Notification)other).id;
		return this.id == null ? otherId == null : this.id.equals(otherId);
	}
	
	/**
	 * Copies every server-derived field but not read, priority, printCount, lastPrinted or
	 * filters. This lets the local read state and print history survive a refresh of the content.
	 */
	void merge(af_Notification other) {
		this.id = other.id;
		this.title = other.title;
		this.content = other.content;
		this.type = other.type;
		this.packageName = other.packageName;
		this.iconurl = other.iconurl;
		this.smalliconurl = other.smalliconurl;
		this.url = other.url;
		this.action = other.action;
		this.release_date = other.release_date;
		this.expiration_date = other.expiration_date;
		this.target_appid = other.target_appid;
		this.dropToBottom = other.dropToBottom;
		this.count = other.count;
		this.bgcolor = other.bgcolor;
		this.sponsored = other.sponsored;
		this.goOut = other.goOut;
		this.moreLabel = other.moreLabel;
		this.moreImage = other.moreImage;
		this.sponsoredLabel = other.sponsoredLabel;
		this.test = other.test;
		
		this.maxRepeatCount = other.maxRepeatCount;
		this.repeatInterval = other.repeatInterval;
		this.inAppActionTrigger = other.inAppActionTrigger;
		this.inAppActionArg = other.inAppActionArg;
		
		this.metadata = other.metadata;
	}
}
