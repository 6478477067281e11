// Stand-in for the Agora voice SDK (io.agora.rtc2): the options that the app sets. A null member
// is left unchanged by RtcEngine.updateChannelMediaOptions.
package io.agora.rtc2;

public class ChannelMediaOptions {
    public Integer channelProfile;
    public Integer clientRoleType;
    public Boolean autoSubscribeAudio;
    public Boolean publishMicrophoneTrack;
    public String token;
}
