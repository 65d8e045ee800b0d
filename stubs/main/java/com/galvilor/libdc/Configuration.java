// Stand-in for the data-channel binding's Configuration record (no native library here): it only
// keeps the ICE servers, which no in-process connection needs.
package com.galvilor.libdc;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public final class Configuration {
    /*package*/ final ArrayList<IceServer> mIceServers;

    public Configuration(@NonNull ArrayList<IceServer> mIceServers) {
        this.mIceServers = mIceServers;
    }
}
