// Stand-in for the data-channel binding's DcEvent record (no native library here): the event that
// open, close and buffered-amount-low callbacks carry; nobody reads its content.
package com.galvilor.libdc;

public final class DcEvent {
}
