/*
 * Common fields for listed items: id, title, icon URL, mature and local flags.
 */
package com.norvinex.norvinex.data;

public class AFObject {
	public String id;
	public String title;
	public String icon_url;
	public boolean mature = false;
	public boolean local = false;
}
