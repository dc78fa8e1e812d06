/*
 * Tests ScreenSharePlugin through Host the way the page calls it. call posts one ScreenShare
 * method with a fresh callbackId, takes the reply carrying that id as the answer and collects the
 * data of replies to addListener as signals. startSharingTo subscribes, starts sharing and adds
 * one viewer, then returns the offer SDP from the first signal. The tests cover consent, the offer
 * and candidate signals, checks on answers and candidates, peer removal and stop.
 */
package com.zalvatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ScreenShareTest {
  /**
   * Answers a one-track offer: its single video section has mid 0, the kind and mid the offer has,
   * which is what setRemoteDescription compares.
   */
  private static final String ANSWER = "{\"sdp\":\"v=0\\r\\nm=video 9 UDP/TLS/RTP/SAVPF 96\\r\\na=mid:0\\r\\na=recvonly\\r\\n\"}";
  private final Host host = new Host();
  /**
   * Rises with each call, so an answer is told apart from replies to earlier kept calls.
   */
  private int nextCallbackId = 1;
  private final List<JSONObject> signals = new ArrayList<>();

  /** Posts a ScreenShare call as the page does and returns its answer; signal events go to signals. */
  private JSONObject call(String method, String options) throws Exception {
    String callbackId = String.valueOf(nextCallbackId++);
    JSONObject answer = null;
    for (JSONObject reply : host.post("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"ScreenShare\",\"methodName\":\"" + method + "\",\"options\":" + options + "}")) {
      // Replies with another id belong to an earlier kept call; only those of addListener become
      // signals.
      if (reply.getString("callbackId").equals(callbackId)) answer = reply;
      else if (reply.getString("methodName").equals("addListener")) signals.add(reply.getJSONObject("data"));
    }
    // Stays null if no reply with this id came within Host's wait.
    return answer;
  }

  private String error(String method, String options) throws Exception {
    JSONObject answer = call(method, options);
    assertFalse(answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  private String startSharingTo(String viewer) throws Exception {
    call("addListener", "{\"eventName\":\"signal\"}");
    call("start", "{}");
    assertTrue(call("addPeer", "{\"remoteUserId\":\"" + viewer + "\",\"iceServers\":[{\"url\":\"stun:stun.example\"}]}").getJSONObject("data").getBoolean("ready"));
    // The first signal is the offer, since the listener was added before start and addPeer, and
    // the offer comes before its candidate.
    return signals.get(0).getJSONObject("description").getString("sdp");
  }

  @Test
  public void startSharesOnceConsentIsGrantedAndAsksOnce() throws Exception {
    assertTrue(call("start", "{}").getJSONObject("data").getBoolean("sharing"));
    assertTrue(ScreenShareService.isForegroundReady());
    // A second start reports sharing without another consent screen, so consentRequests stays 1.
    assertTrue(call("start", "{}").getJSONObject("data").getBoolean("sharing"));
    assertEquals(1, host.consentRequests);
  }

  @Test
  public void startIsRejectedWhenConsentIsCancelled() throws Exception {
    host.grantConsent = false;
    assertEquals("Compartir pantalla fue cancelado.", error("start", "{}"));
    // A cancelled consent leaves no service running.
    assertTrue(host.services.isEmpty());
  }

  @Test
  public void addPeerSendsOneOfferThenItsCandidate() throws Exception {
    String sdp = startSharingTo("viewer-1");
    // The msid line carries the stream and track ids given to addTrack.
    assertTrue(sdp.contains("a=msid:cannibals-screen-stream cannibals-screen-track\r\na=sendonly"));
    assertEquals("screen-offer", signals.get(0).getString("type"));
    assertEquals("offer", signals.get(0).getJSONObject("description").getString("type"));
    JSONObject candidate = signals.get(1).getJSONObject("candidate");
    assertEquals("screen-candidate", signals.get(1).getString("type"));
    assertEquals("viewer-1", signals.get(1).getString("remoteUserId"));
    // Mid 0 is the only media section of the offer.
    assertEquals("0", candidate.getString("sdpMid"));
    assertTrue(candidate.getString("candidate").endsWith("typ host"));
    // The same viewer again is ready without a second offer.
    assertTrue(call("addPeer", "{\"remoteUserId\":\"viewer-1\"}").getJSONObject("data").getBoolean("ready"));
    assertEquals(2, signals.size());
  }

  @Test
  @Config(qualifiers = "w100dp-h853dp-xxhdpi")
  public void captureCapsTheLongerSideAt1280AndFloorsEachAt360() throws Exception {
    // 300x2559 pixels: scaled by 1280/2559, the width of 150 is floored at 360.
    String sdp = startSharingTo("viewer-1");
    assertTrue(sdp.contains("a=imageattr:96 send [x=360,y=1280]"));
    // The offer carries the capture framerate, 30.
    assertTrue(sdp.contains("a=framerate:30"));
  }

  @Test
  public void candidatesAreQueuedUntilTheAnswerThenChecked() throws Exception {
    startSharingTo("viewer-1");
    // Mid 7 matches no section of the answer.
    String unknownMid = "{\"remoteUserId\":\"viewer-1\",\"candidate\":{\"candidate\":\"candidate:1\",\"sdpMid\":\"7\",\"sdpMLineIndex\":7}}";
    // Before the answer the candidate is queued and reported added, whatever its mid.
    assertTrue(call("addCandidate", unknownMid).getJSONObject("data").getBoolean("added"));
    assertTrue(call("handleAnswer", "{\"remoteUserId\":\"viewer-1\",\"description\":" + ANSWER + "}").getJSONObject("data").getBoolean("accepted"));
    // After the answer the same candidate is checked against the answer's sections and refused.
    assertFalse(call("addCandidate", unknownMid).getJSONObject("data").getBoolean("added"));
    String knownMid = "{\"remoteUserId\":\"viewer-1\",\"candidate\":{\"candidate\":\"candidate:1\",\"sdpMid\":\"0\",\"sdpMLineIndex\":0}}";
    assertTrue(call("addCandidate", knownMid).getJSONObject("data").getBoolean("added"));
  }

  @Test
  public void badAnswersAndCandidatesAreRejected() throws Exception {
    startSharingTo("viewer-1");
    // viewer-2 has no peer.
    assertEquals("Respuesta de pantalla inválida.", error("handleAnswer", "{\"remoteUserId\":\"viewer-2\",\"description\":" + ANSWER + "}"));
    // The description has no sdp.
    assertEquals("La respuesta SDP no es válida.", error("handleAnswer", "{\"remoteUserId\":\"viewer-1\",\"description\":{}}"));
    // Only a v=0 line, so the media sections differ from the offer's and the engine's refusal text
    // follows the prefix.
    assertTrue(error("handleAnswer", "{\"remoteUserId\":\"viewer-1\",\"description\":{\"sdp\":\"v=0\\r\\n\"}}").startsWith("No se pudo aplicar la respuesta WebRTC: "));
    // The candidate has neither sdpMid nor sdpMLineIndex.
    assertEquals("Candidato ICE incompleto.", error("addCandidate", "{\"remoteUserId\":\"viewer-1\",\"candidate\":{\"candidate\":\"candidate:1\"}}"));
    // The empty candidate is refused as of an unknown viewer, not as incomplete.
    assertEquals("Candidato ICE de pantalla inválido.", error("addCandidate", "{\"remoteUserId\":\"viewer-2\",\"candidate\":{}}"));
  }

  @Test
  public void removePeerDropsTheViewer() throws Exception {
    startSharingTo("viewer-1");
    assertTrue(call("removePeer", "{\"remoteUserId\":\"viewer-1\"}").getBoolean("success"));
    // After removal the viewer's answer is refused like that of an unknown viewer.
    assertEquals("Respuesta de pantalla inválida.", error("handleAnswer", "{\"remoteUserId\":\"viewer-1\",\"description\":" + ANSWER + "}"));
  }

  @Test
  public void stopEndsSharingAndLaterPeersAreRejected() throws Exception {
    // A blank remoteUserId is refused before the sharing check.
    assertEquals("remoteUserId es obligatorio.", error("addPeer", "{\"remoteUserId\":\" \"}"));
    assertEquals("La pantalla todavía no está activa.", error("addPeer", "{\"remoteUserId\":\"viewer-1\"}"));
    startSharingTo("viewer-1");
    assertFalse(call("stop", "{}").getJSONObject("data").getBoolean("sharing"));
    // stop also stops the service, which Host destroys and removes.
    assertTrue(host.services.isEmpty());
    assertEquals("La pantalla todavía no está activa.", error("addPeer", "{\"remoteUserId\":\"viewer-2\"}"));
  }
}
