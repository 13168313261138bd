/*
 * Checks that every field of each nested R class the packaged resources know by name has the same
 * id at run time as its compiled constant. It also requires more than 300 matches, so the loop
 * cannot pass with nothing found.
 */
package com.norvinex.norvinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void everyShippedResourceKeepsItsRJavaNumber() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int shipped = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field f : type.getFields()) {
				int found = res.getIdentifier(f.getName(), type.getSimpleName(), "com.norvinex.norvinex");
				if (found != 0) {
					shipped++;
					assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), found);
				}
			}
		}
		assertTrue(shipped > 300);
	}
}
