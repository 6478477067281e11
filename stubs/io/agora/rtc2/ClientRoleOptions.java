// Stand-in for the Agora voice SDK (io.agora.rtc2): handed to onClientRoleChanged; the app reads
// none of its members.
package io.agora.rtc2;

public class ClientRoleOptions {
}
