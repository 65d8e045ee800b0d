// Stand-in for the data-channel binding's LogLevel enum (no native library here): the native log levels;
// no value of it is used.
package com.galvilor.libdc;

public enum LogLevel {
}
