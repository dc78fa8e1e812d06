/*
 * Connects the script to a native WebRTC screen share. start asks the user for screen-capture
 * consent, starts ScreenShareService, polls until that service reports it is in the foreground,
 * then builds the WebRTC factory and one screen video track. Each addPeer call wraps that shared
 * track in a new peer connection and sends an offer out as a "signal" event; handleAnswer and
 * addCandidate feed the remote side back in, and candidates are held until an answer is set. stop,
 * the projection ending, or plugin destruction all run stopInternal, which closes every peer,
 * releases capture and WebRTC objects and stops the service.
 */
package com.zalvatix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * The script calls start, addPeer, handleAnswer, addCandidate, removePeer and stop, and listens
 * for the signal, error and ended events.
 */
@CapacitorPlugin(name = "ScreenShare")
public class ScreenSharePlugin extends Plugin {
  /**
   * One connection per remote user id. The maps are synchronized because bridge calls, main-looper
   * retries and capture callbacks all reach them.
   */
  private final Map<String, PeerConnection> peers = Collections.synchronizedMap(new HashMap<>());
  /**
   * Candidates from addCandidate that arrive before the peer has a remote description;
   * handleAnswer drains them, and removePeerInternal discards them.
   */
  private final Map<String, List<IceCandidate>> pendingRemoteCandidates = Collections.synchronizedMap(new HashMap<>());

  /**
   * Created in start and set back to null in stopInternal. A null factory means WebRTC is not
   * initialized, and a non-null capturer means capture is running.
   */
  private PeerConnectionFactory peerConnectionFactory;
  private EglBase eglBase;
  private ScreenCapturerAndroid screenCapturer;
  private SurfaceTextureHelper surfaceTextureHelper;
  private VideoSource videoSource;
  private VideoTrack screenTrack;
  /**
   * Set only after capture has started, and addPeer refuses to run without it.
   */
  private boolean sharing = false;
  /**
   * True while stopInternal runs, so a projection onStop or a nested call during teardown returns
   * at once instead of tearing down twice.
   */
  private boolean stopping = false;

  @PluginMethod
  public void start(PluginCall call) {
    // A repeated start resolves without asking for consent again.
    if (sharing) {
      JSObject result = new JSObject();
      result.put("sharing", true);
      call.resolve(result);
      return;
    }

    // The service lookup can return null, so it is checked before building the consent intent.
    MediaProjectionManager manager = (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    if (manager == null) {
      call.reject("MediaProjection no está disponible.");
      return;
    }

    // The consent result is routed by this method name to handleScreenCapture, so renaming that
    // method breaks the link.
    startActivityForResult(call, manager.createScreenCaptureIntent(), "handleScreenCapture");
  }

  @ActivityCallback
  private void handleScreenCapture(PluginCall call, ActivityResult result) {
    // With no saved call there is nothing to resolve or reject.
    if (call == null) return;

    // Without an OK code and the result intent the capturer can't be built, so a dismissed prompt
    // rejects here.
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
      call.reject("Compartir pantalla fue cancelado.");
      return;
    }

    try {
      Intent projectionData = result.getData();
      // The flag is cleared before the service starts, so a value left over from an earlier
      // session can't let capture begin before this start reaches the foreground.
      ScreenShareService.resetForegroundReady();
      startForegroundScreenService();
      waitForForegroundServiceAndStartCapture(call, projectionData, 0);
    } catch (Exception error) {
      stopInternal(false);
      call.reject("No se pudo iniciar la captura de pantalla.", error);
    }
  }

  private void startForegroundScreenService() {
    Intent serviceIntent = new Intent(getContext(), ScreenShareService.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getContext().startForegroundService(serviceIntent);
    } else {
      getContext().startService(serviceIntent);
    }
  }

  /**
   * The first check happens at once, then retries follow every 50 ms on the main looper. When
   * attempt reaches 50 the call is rejected, after about 50 × 50 ms = 2.5 s.
   */
  private void waitForForegroundServiceAndStartCapture(PluginCall call, Intent projectionData, int attempt) {
    if (ScreenShareService.isForegroundReady()) {
      try {
        // The factory must exist first, because startScreenCapture reads eglBase and
        // peerConnectionFactory.
        initializeWebRtcIfNeeded();
        startScreenCapture(projectionData);
        // Set only after both steps succeed, so a failed start leaves sharing false.
        sharing = true;
        JSObject result = new JSObject();
        result.put("sharing", true);
        call.resolve(result);
      } catch (Exception error) {
        // stopInternal also stops the service started in handleScreenCapture.
        stopInternal(false);
        call.reject("No se pudo iniciar la captura de pantalla.", error);
      }
      return;
    }

    if (attempt >= 50) {
      stopInternal(false);
      call.reject("El servicio de compartir pantalla no inició a tiempo.");
      return;
    }

    new Handler(Looper.getMainLooper()).postDelayed(
      () -> waitForForegroundServiceAndStartCapture(call, projectionData, attempt + 1),
      50
    );
  }

  private void initializeWebRtcIfNeeded() {
    // Once the factory exists, initialization is skipped until stopInternal clears it.
    if (peerConnectionFactory != null) return;

    // The library requires this global initialization before any factory is built.
    PeerConnectionFactory.initialize(
      PeerConnectionFactory.InitializationOptions.builder(getContext())
        .createInitializationOptions()
    );

    // startScreenCapture later builds its texture helper on this same EGL context, so the context
    // must be released last.
    eglBase = EglBase.create();
    // The two flags are the library's enableIntelVp8Encoder and enableH264HighProfile options.
    DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(
      eglBase.getEglBaseContext(),
      true,
      true
    );
    DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());

    peerConnectionFactory = PeerConnectionFactory.builder()
      .setVideoEncoderFactory(encoderFactory)
      .setVideoDecoderFactory(decoderFactory)
      .createPeerConnectionFactory();
  }

  private void startScreenCapture(Intent projectionData) throws Exception {
    // A second call while a capturer exists does nothing.
    if (screenCapturer != null) return;

    // When the projection stops and no teardown is already running, everything is released and an
    // ended event is sent to the script.
    screenCapturer = new ScreenCapturerAndroid(projectionData, new MediaProjection.Callback() {
      @Override
      public void onStop() {
        super.onStop();
        if (!stopping) stopInternal(true);
      }
    });

    // Captured frames go through this helper into the video source's observer. The true passed to
    // createVideoSource marks the source as a screencast.
    surfaceTextureHelper = SurfaceTextureHelper.create("CannibalsScreenCapture", eglBase.getEglBaseContext());
    videoSource = peerConnectionFactory.createVideoSource(true);
    screenCapturer.initialize(surfaceTextureHelper, getContext(), videoSource.getCapturerObserver());
    // Every peer added later shares this one track.
    screenTrack = peerConnectionFactory.createVideoTrack("cannibals-screen-track", videoSource);

    // Resizing keeps the aspect ratio and caps the longer side at 1280, with each side at least
    // 360. For example, 1080×2400 gives scale 1280/2400 ≈ 0.533 and a 576×1280 capture. 720×1280
    // stays unchanged, and 300×500 becomes 360×500. Each side is first raised to at least 1, which
    // prevents a division by zero.
    DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
    int screenWidth = Math.max(1, metrics.widthPixels);
    int screenHeight = Math.max(1, metrics.heightPixels);
    float scale = Math.min(1f, 1280f / Math.max(screenWidth, screenHeight));
    int width = Math.max(360, Math.round(screenWidth * scale));
    int height = Math.max(360, Math.round(screenHeight * scale));

    // Capture runs at 30 frames per second.
    screenCapturer.startCapture(width, height, 30);
  }

  @PluginMethod
  public void addPeer(PluginCall call) {
    String remoteUserId = call.getString("remoteUserId");
    if (remoteUserId == null || remoteUserId.trim().isEmpty()) {
      call.reject("remoteUserId es obligatorio.");
      return;
    }

    // Peers can only be added while a share is running.
    if (!sharing || screenTrack == null || peerConnectionFactory == null) {
      call.reject("La pantalla todavía no está activa.");
      return;
    }

    // A second add for the same id resolves ready without a new connection or offer, and leaves
    // the existing negotiation as it is.
    if (peers.containsKey(remoteUserId)) {
      JSObject result = new JSObject();
      result.put("ready", true);
      call.resolve(result);
      return;
    }

    try {
      // A missing iceServers array gives an empty list.
      List<PeerConnection.IceServer> iceServers = parseIceServers(call.getArray("iceServers"));
      PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(iceServers);
      config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

      // The observer is bound to this id, so its candidates and its failures map back to this
      // entry.
      PeerConnection peer = peerConnectionFactory.createPeerConnection(config, createPeerObserver(remoteUserId));
      if (peer == null) {
        call.reject("No se pudo crear la conexión WebRTC de pantalla.");
        return;
      }

      // The peer is stored before the offer is created, so candidates and the answer sent back for
      // this id can find it.
      peer.addTrack(screenTrack, Collections.singletonList("cannibals-screen-stream"));
      peers.put(remoteUserId, peer);
      // The offer is created asynchronously. The call resolves now, and the offer reaches the
      // script later as a screen-offer signal.
      createOffer(remoteUserId, peer);

      JSObject result = new JSObject();
      result.put("ready", true);
      call.resolve(result);
    } catch (Exception error) {
      // On failure, whatever was registered for the id is removed.
      removePeerInternal(remoteUserId);
      call.reject("No se pudo crear el peer de pantalla.", error);
    }
  }

  /**
   * Array entries that are not objects, or that have no non-empty "url", are skipped. A username
   * and credential are set only when non-empty, so [{"url":""}, 5] yields an empty list.
   */
  private List<PeerConnection.IceServer> parseIceServers(JSArray rawServers) {
    List<PeerConnection.IceServer> servers = new ArrayList<>();
    if (rawServers == null) return servers;

    for (int index = 0; index < rawServers.length(); index += 1) {
      JSONObject rawServer = rawServers.optJSONObject(index);
      if (rawServer == null) continue;

      String url = rawServer.optString("url", "");
      if (url.isEmpty()) continue;

      String username = rawServer.optString("username", "");
      String credential = rawServer.optString("credential", "");
      PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(url);
      if (!username.isEmpty()) builder.setUsername(username);
      if (!credential.isEmpty()) builder.setPassword(credential);
      servers.add(builder.createIceServer());
    }

    return servers;
  }

  private PeerConnection.Observer createPeerObserver(String remoteUserId) {
    return new PeerConnection.Observer() {
      @Override
      public void onSignalingChange(PeerConnection.SignalingState signalingState) {}

      @Override
      public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        if (
          iceConnectionState == PeerConnection.IceConnectionState.FAILED ||
          iceConnectionState == PeerConnection.IceConnectionState.CLOSED
        ) {
          // Only FAILED and CLOSED drop the peer. DISCONNECTED leaves it in place. It is dropped on
          // the plugin thread, as a peer can't be closed from inside its own callback.
          getBridge().execute(() -> removePeerInternal(remoteUserId));
        }
      }

      @Override
      public void onIceConnectionReceivingChange(boolean receiving) {}

      @Override
      public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {}

      // The keys sent here are the ones addCandidate reads on the way in.
      @Override
      public void onIceCandidate(IceCandidate iceCandidate) {
        JSObject candidate = new JSObject();
        candidate.put("candidate", iceCandidate.sdp);
        candidate.put("sdpMid", iceCandidate.sdpMid);
        candidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
        emitSignal(remoteUserId, "screen-candidate", null, candidate);
      }

      @Override
      public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {}

      @Override
      public void onAddStream(MediaStream mediaStream) {}

      @Override
      public void onRemoveStream(MediaStream mediaStream) {}

      @Override
      public void onDataChannel(DataChannel dataChannel) {}

      @Override
      public void onRenegotiationNeeded() {}

      @Override
      public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {}
    };
  }

  /**
   * The offer is sent to the script only after it is applied as the local description. A creation
   * failure goes out as an error event, because the addPeer call has already resolved.
   */
  private void createOffer(String remoteUserId, PeerConnection peer) {
    MediaConstraints constraints = new MediaConstraints();
    peer.createOffer(new SimpleSdpObserver() {
      @Override
      public void onCreateSuccess(SessionDescription description) {
        peer.setLocalDescription(new SimpleSdpObserver() {
          @Override
          public void onSetSuccess() {
            JSObject descriptionPayload = new JSObject();
            descriptionPayload.put("type", description.type.canonicalForm());
            descriptionPayload.put("sdp", description.description);
            emitSignal(remoteUserId, "screen-offer", descriptionPayload, null);
          }
        }, description);
      }

      @Override
      public void onCreateFailure(String error) {
        emitNativeError("No se pudo crear la oferta de pantalla: " + error);
      }
    }, constraints);
  }

  /**
   * Only a peer that already exists can take an answer. The call resolves only after the answer is
   * applied and any queued candidates are added.
   */
  @PluginMethod
  public void handleAnswer(PluginCall call) {
    String remoteUserId = call.getString("remoteUserId");
    JSObject rawDescription = call.getObject("description");
    PeerConnection peer = peers.get(remoteUserId);
    if (remoteUserId == null || peer == null || rawDescription == null) {
      call.reject("Respuesta de pantalla inválida.");
      return;
    }

    String sdp = rawDescription.getString("sdp");
    if (sdp == null) {
      call.reject("La respuesta SDP no es válida.");
      return;
    }

    // The description is always built as an ANSWER, and any "type" field in the input is not read.
    SessionDescription description = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
    peer.setRemoteDescription(new SimpleSdpObserver() {
      @Override
      public void onSetSuccess() {
        // Applies the candidates that arrived before the answer, now that a remote description
        // exists. This runs on the plugin thread, where addCandidate queues them, so none can be
        // queued after the drain.
        getBridge().execute(() -> {
          List<IceCandidate> pending = pendingRemoteCandidates.remove(remoteUserId);
          if (pending != null) {
            for (IceCandidate candidate : pending) {
              peer.addIceCandidate(candidate);
            }
          }

          JSObject result = new JSObject();
          result.put("accepted", true);
          call.resolve(result);
        });
      }

      @Override
      public void onSetFailure(String error) {
        // On failure, queued candidates stay queued for this id.
        call.reject("No se pudo aplicar la respuesta WebRTC: " + error);
      }
    }, description);
  }

  /**
   * A candidate that arrives before the answer is queued and reported as added true. After the
   * answer, "added" reflects addIceCandidate's result. sdpMid may be null, but the candidate text
   * and the line index are required.
   */
  @PluginMethod
  public void addCandidate(PluginCall call) {
    String remoteUserId = call.getString("remoteUserId");
    JSObject rawCandidate = call.getObject("candidate");
    PeerConnection peer = peers.get(remoteUserId);
    if (remoteUserId == null || peer == null || rawCandidate == null) {
      call.reject("Candidato ICE de pantalla inválido.");
      return;
    }

    String sdp = rawCandidate.getString("candidate");
    String sdpMid = rawCandidate.getString("sdpMid");
    Integer sdpMLineIndex = rawCandidate.getInteger("sdpMLineIndex");
    if (sdp == null || sdpMLineIndex == null) {
      call.reject("Candidato ICE incompleto.");
      return;
    }

    IceCandidate candidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
    boolean added;
    if (peer.getRemoteDescription() == null) {
      pendingRemoteCandidates.computeIfAbsent(remoteUserId, key -> new ArrayList<>()).add(candidate);
      added = true;
    } else {
      added = peer.addIceCandidate(candidate);
    }

    JSObject result = new JSObject();
    result.put("added", added);
    call.resolve(result);
  }

  /**
   * The call always resolves, even when the id is missing or unknown.
   */
  @PluginMethod
  public void removePeer(PluginCall call) {
    String remoteUserId = call.getString("remoteUserId");
    if (remoteUserId != null) removePeerInternal(remoteUserId);
    call.resolve();
  }

  /**
   * The entries are removed from both maps before closing, so later lookups stop finding the peer
   * even if close fails.
   */
  private void removePeerInternal(String remoteUserId) {
    PeerConnection peer = peers.remove(remoteUserId);
    pendingRemoteCandidates.remove(remoteUserId);
    if (peer == null) return;

    try {
      peer.close();
      peer.dispose();
    } catch (Exception error) {
      // Closing an already-disposed peer should not break the rest of the call.
    }
  }

  /**
   * Offers carry a description and candidates carry a candidate; remoteUserId and type are always
   * present.
   */
  private void emitSignal(String remoteUserId, String type, JSObject description, JSObject candidate) {
    JSObject payload = new JSObject();
    payload.put("remoteUserId", remoteUserId);
    payload.put("type", type);
    if (description != null) payload.put("description", description);
    if (candidate != null) payload.put("candidate", candidate);
    notifyListeners("signal", payload);
  }

  private void emitNativeError(String errorMessage) {
    JSObject payload = new JSObject();
    payload.put("message", errorMessage);
    notifyListeners("error", payload);
  }

  /**
   * This always resolves sharing false, even if nothing was running.
   */
  @PluginMethod
  public void stop(PluginCall call) {
    stopInternal(false);
    JSObject result = new JSObject();
    result.put("sharing", false);
    call.resolve(result);
  }

  /**
   * Peers go first, then capture objects. The factory and EGL context go last, because the codecs
   * and the texture helper were created on that context.
   */
  private synchronized void stopInternal(boolean notifyEnded) {
    if (stopping) return;
    stopping = true;
    try {
      // The keys are copied because removePeerInternal changes the map during the loop.
      for (String remoteUserId : new ArrayList<>(peers.keySet())) {
        removePeerInternal(remoteUserId);
      }

      // Capture errors are swallowed so the later objects are still released.
      if (screenCapturer != null) {
        try {
          screenCapturer.stopCapture();
        } catch (Exception ignored) {
        }

        try {
          screenCapturer.dispose();
        } catch (Exception ignored) {
        }

        screenCapturer = null;
      }

      if (screenTrack != null) {
        screenTrack.dispose();
        screenTrack = null;
      }

      if (videoSource != null) {
        videoSource.dispose();
        videoSource = null;
      }

      if (surfaceTextureHelper != null) {
        surfaceTextureHelper.dispose();
        surfaceTextureHelper = null;
      }

      if (peerConnectionFactory != null) {
        peerConnectionFactory.dispose();
        peerConnectionFactory = null;
      }

      if (eglBase != null) {
        eglBase.release();
        eglBase = null;
      }

      // Stopping the service runs its onDestroy, which removes the notification.
      getContext().stopService(new Intent(getContext(), ScreenShareService.class));
      sharing = false;

      // Only projection-driven stops send ended; stop, failures and destroy do not.
      if (notifyEnded) {
        JSObject payload = new JSObject();
        payload.put("sharing", false);
        notifyListeners("ended", payload);
      }
    } finally {
      // The flag is reset so a later session can be stopped again.
      stopping = false;
    }
  }

  @Override
  protected void handleOnDestroy() {
    // Releases everything when the plugin is destroyed, without an ended event.
    stopInternal(false);
    super.handleOnDestroy();
  }

  /**
   * Callbacks default to doing nothing, so each subclass overrides only the ones it needs.
   */
  private static class SimpleSdpObserver implements SdpObserver {
    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {}

    @Override
    public void onSetSuccess() {}

    @Override
    public void onCreateFailure(String error) {}

    @Override
    public void onSetFailure(String error) {}
  }
}
