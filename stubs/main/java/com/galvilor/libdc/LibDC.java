// Stand-in for the data-channel binding's LibDC (libdatachannel through djinni, whose native library
// can't be had here): builds the plain ICE server and configuration records that PeerConnection takes.
package com.galvilor.libdc;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class LibDC {

    public static @NonNull IceServer rtcIceServer(@NonNull String url) {
        return new IceServer(url, "", (short) 0, IceServerType.STUN, "", "", IceServerRelayType.TURNUDP);
    }

    public static @NonNull Configuration rtcConfiguration(@NonNull List<IceServer> iceServers) {
        return new Configuration(new ArrayList<>(iceServers));
    }

    public static @NonNull String version() {
        return "in-process stand-in";
    }
}
