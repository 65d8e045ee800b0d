/*
 * Holds proxy settings: a ProxyServerType, a hostname, a port and an optional username and
 * password. The constructor stores each value in a final field as given, and the getters return
 * them unchanged. Same-package code may read the fields directly.
 */
package com.galvilor.libdc;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ProxyServer {
    /*package*/ final ProxyServerType mType;

    /*package*/ final String mHostname;

    /*package*/ final short mPort;

    /*package*/ final String mUsername;

    /*package*/ final String mPassword;

    public ProxyServer(
            @NonNull ProxyServerType mType,
            @NonNull String mHostname,
            short mPort,
            @Nullable String mUsername,
            @Nullable String mPassword) {
        this.mType = mType;
        this.mHostname = mHostname;
        // Any short is accepted with no range check.
        this.mPort = mPort;
        this.mUsername = mUsername;
        this.mPassword = mPassword;
    }

    public @NonNull String getHostname() {
        return mHostname;
    }

    public @Nullable String getPassword() {
        return mPassword;
    }

    /**
     * Java short is signed, so ports above 32767 come back negative. For example, 8080 reads as
     * 8080, but 65535 reads as -1 unless it is masked with 0xFFFF.
     */
    public short getPort() {
        return mPort;
    }

    public @NonNull ProxyServerType getType() {
        return mType;
    }

    public @Nullable String getUsername() {
        return mUsername;
    }

    @Override
    public String toString() {
        // Every field is printed, including both credentials, and a missing username or password
        // shows as the text null.
        return "ProxyServer{" +
                "mType=" + mType +
                "," + "mHostname=" + mHostname +
                "," + "mPort=" + mPort +
                "," + "mUsername=" + mUsername +
                "," + "mPassword=" + mPassword +
                "}";
    }
}
