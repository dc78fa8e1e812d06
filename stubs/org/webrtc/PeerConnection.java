// Stand-in for the WebRTC engine (see README): only what ScreenSharePlugin calls.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds offers from its tracks, applies an answer that matches the offer's media sections, and
 * reports one host candidate a section. No media flows.
 */
public class PeerConnection {
  public enum SdpSemantics { UNIFIED_PLAN }

  public enum SignalingState {}

  public enum IceConnectionState { FAILED, CLOSED }

  public enum IceGatheringState {}

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
  }

  public static class IceServer {
    public final String uri;
    public final String username;
    public final String password;

    IceServer(String uri, String username, String password) {
      this.uri = uri;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(String uri) {
      return new Builder(uri);
    }

    public static class Builder {
      private final String uri;
      private String username = "";
      private String password = "";

      Builder(String uri) {
        this.uri = uri;
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(uri, username, password);
      }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public SdpSemantics sdpSemantics;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  private static final SecureRandom random = new SecureRandom();

  private final Observer observer;
  private final List<VideoTrack> tracks = new ArrayList<>();
  private final List<String> streamIds = new ArrayList<>();
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;

  /**
   * rtcConfig is ignored here, so ICE servers have no effect; the real engine gathers candidates
   * with them.
   */
  PeerConnection(RTCConfiguration rtcConfig, Observer observer) {
    this.observer = observer;
  }

  public void addTrack(VideoTrack track, List<String> streamIds) {
    tracks.add(track);
    this.streamIds.add(streamIds.isEmpty() ? "-" : streamIds.get(0));
  }

  /**
   * The offer goes to onCreateSuccess at once, on the calling thread, unlike the real engine's
   * asynchronous reply, with one VP8 section per track carrying its source's captured size and
   * framerate.
   */
  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    StringBuilder sdp = new StringBuilder("v=0\r\no=- " + Math.abs(random.nextLong()) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    for (int mid = 0; mid < tracks.size(); mid += 1) {
      VideoTrack track = tracks.get(mid);
      sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\n")
        .append("a=mid:").append(mid).append("\r\n")
        .append("a=ice-ufrag:").append(randomToken(4)).append("\r\n")
        .append("a=ice-pwd:").append(randomToken(22)).append("\r\n")
        .append("a=msid:").append(streamIds.get(mid)).append(' ').append(track.id).append("\r\n")
        .append("a=sendonly\r\na=rtpmap:96 VP8/90000\r\n")
        .append("a=imageattr:96 send [x=").append(track.source.width).append(",y=").append(track.source.height).append("] recv *\r\n")
        .append("a=framerate:").append(track.source.framerate).append("\r\n");
    }
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
  }

  /**
   * Here success and one loopback host candidate per media section are reported at once; the real
   * engine gathers candidates asynchronously.
   */
  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
    localDescription = description;
    sdpObserver.onSetSuccess();
    List<String> sections = sections(description.description);
    for (int index = 0; index < sections.size(); index += 1) {
      String candidate = "candidate:" + (index + 1) + " 1 udp 2122260223 127.0.0.1 " + (49152 + random.nextInt(16384)) + " typ host";
      observer.onIceCandidate(new IceCandidate(mid(sections.get(index)), index, candidate));
    }
  }

  /**
   * Only the media kinds and mids are compared with the offer's; the real engine parses the whole
   * SDP.
   */
  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
    if (localDescription == null) {
      sdpObserver.onSetFailure("No local offer is set");
    } else if (!description.description.startsWith("v=0")) {
      sdpObserver.onSetFailure("The SDP is not a session description");
    } else if (!sections(description.description).equals(sections(localDescription.description))) {
      sdpObserver.onSetFailure("The media sections do not match the offer");
    } else {
      remoteDescription = description;
      sdpObserver.onSetSuccess();
    }
  }

  public SessionDescription getRemoteDescription() {
    return remoteDescription;
  }

  public boolean addIceCandidate(IceCandidate candidate) {
    if (remoteDescription == null) return false;
    List<String> sections = sections(remoteDescription.description);
    if (candidate.sdpMid != null && !candidate.sdpMid.isEmpty()) {
      return sections.stream().anyMatch(section -> mid(section).equals(candidate.sdpMid));
    }
    return candidate.sdpMLineIndex >= 0 && candidate.sdpMLineIndex < sections.size();
  }

  public void close() {
    localDescription = null;
    remoteDescription = null;
  }

  public void dispose() {
    close();
    tracks.clear();
  }

  /** Each media section as its kind and mid ("video:0"), in order. */
  private static List<String> sections(String sdp) {
    List<String> sections = new ArrayList<>();
    String kind = null;
    for (String line : sdp.split("\r?\n")) {
      if (line.startsWith("m=")) {
        kind = line.substring(2).split(" ")[0];
        sections.add(kind + ":");
      } else if (line.startsWith("a=mid:") && kind != null) {
        sections.set(sections.size() - 1, kind + ":" + line.substring(6));
      }
    }
    return sections;
  }

  private static String mid(String section) {
    return section.substring(section.indexOf(':') + 1);
  }

  private static String randomToken(int length) {
    String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
    StringBuilder token = new StringBuilder();
    for (int index = 0; index < length; index += 1) token.append(alphabet.charAt(random.nextInt(alphabet.length())));
    return token.toString();
  }
}
