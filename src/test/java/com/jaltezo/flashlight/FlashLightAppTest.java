/*
 * Checks that starting the app under Robolectric writes the open event as the first entry logged
 * under the Analytics tag.
 */
package com.jaltezo.flashlight;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FlashLightAppTest {

	@Test
	public void appStartRecordsTheOpenEvent() {
		assertEquals("InApp / Openapp", ShadowLog.getLogsForTag("Analytics").get(0).msg);
	}
}
