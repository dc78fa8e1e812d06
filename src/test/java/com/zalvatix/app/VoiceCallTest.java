/*
 * Tests VoiceCallPlugin's start and stop through Host: call posts one method and returns the last
 * reply received, and the tests check the answer's data and the VoiceCallService that Host runs or
 * destroys.
 */
package com.zalvatix.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest {
  private final Host host = new Host();

  private JSONObject call(String callbackId, String method) throws Exception {
    List<JSONObject> received = host.post("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"VoiceCall\",\"methodName\":\"" + method + "\",\"options\":{}}");
    // Host stops collecting once the answer arrives, so the last reply is it.
    return received.get(received.size() - 1);
  }

  @Test
  public void startRunsTheServiceInTheForeground() throws Exception {
    JSONObject answer = call("1", "start");
    assertTrue(answer.getBoolean("success"));
    assertTrue(answer.getJSONObject("data").getBoolean("running"));
    VoiceCallService service = (VoiceCallService) host.services.get(VoiceCallService.class.getName()).get();
    // A foreground notification shows that onStartCommand reached startForeground.
    assertNotNull(shadowOf(service).getLastForegroundNotification());
  }

  @Test
  public void stopStopsTheService() throws Exception {
    call("1", "start");
    JSONObject answer = call("2", "stop");
    assertFalse(answer.getJSONObject("data").getBoolean("running"));
    assertTrue(host.services.isEmpty());
  }
}
