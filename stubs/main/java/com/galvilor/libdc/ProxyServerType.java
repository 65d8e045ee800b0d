// Stand-in for the data-channel binding's ProxyServerType enum (no native library here): the proxy kinds;
// no value of it is used.
package com.galvilor.libdc;

public enum ProxyServerType {
}
