/*
 * Checks that a page call reaches each of the two plugins: a stop call to each, with nothing
 * running, comes back as the first reply with success and running or sharing false.
 */
package com.zalvatix.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsAndAPageCallReachesEachPlugin() throws Exception {
    Host host = new Host();
    String voiceCall = host.post("{\"callbackId\":\"1\",\"pluginId\":\"VoiceCall\",\"methodName\":\"stop\",\"options\":{}}").get(0).toString();
    String screenShare = host.post("{\"callbackId\":\"2\",\"pluginId\":\"ScreenShare\",\"methodName\":\"stop\",\"options\":{}}").get(0).toString();
    // Compared as exact text, so the key order of the reply JSON matters too.
    assertEquals("{\"save\":false,\"callbackId\":\"1\",\"pluginId\":\"VoiceCall\",\"methodName\":\"stop\",\"success\":true,\"data\":{\"running\":false}}", voiceCall);
    assertEquals("{\"save\":false,\"callbackId\":\"2\",\"pluginId\":\"ScreenShare\",\"methodName\":\"stop\",\"success\":true,\"data\":{\"sharing\":false}}", screenShare);
  }
}
