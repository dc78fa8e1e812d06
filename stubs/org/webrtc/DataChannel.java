// Stand-in for the WebRTC engine (see README): only what ScreenSharePlugin calls.
package org.webrtc;

public class DataChannel {}
