/*
 * Names the three subtitle looks: one soft and two thin.
 */
package lorrevel.megaplay.videoplayer;

/**
 * Subtitle look: the thin styles get a lighter shadow.
 */
public enum DisplayStyle {
    Soft, SoftThin, StrongThin
}
