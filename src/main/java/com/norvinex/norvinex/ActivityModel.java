/*
 * A base screen that asks for no title bar on every activity built on it.
 */
package com.norvinex.norvinex;

import android.os.Bundle;
import android.view.Window;

import com.norvinex.screenlib.af_ModelScreen;

public class ActivityModel extends af_ModelScreen {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
	}
}
