// Stand-in for the data-channel binding's IceServer record (no native library here): the fields are
// stored as given and read by nothing, since in-process connections gather no candidates.
package com.galvilor.libdc;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class IceServer {
    /*package*/ final String mUrl;

    /*package*/ final String mHostname;

    /*package*/ final short mPort;

    /*package*/ final IceServerType mType;

    /*package*/ final String mUsername;

    /*package*/ final String mPassword;

    /*package*/ final IceServerRelayType mRelayType;

    public IceServer(
            @Nullable String mUrl,
            @NonNull String mHostname,
            short mPort,
            @NonNull IceServerType mType,
            @NonNull String mUsername,
            @NonNull String mPassword,
            @NonNull IceServerRelayType mRelayType) {
        this.mUrl = mUrl;
        this.mHostname = mHostname;
        this.mPort = mPort;
        this.mType = mType;
        this.mUsername = mUsername;
        this.mPassword = mPassword;
        this.mRelayType = mRelayType;
    }
}
