/*
 * Lists the three ways the player can size the video on the screen.
 */
package lorrevel.megaplay.videoplayer;

/**
 * How the video fills the screen: Original fits it whole, Expand fills the screen keeping its
 * proportions, Fullscreen stretches it to the screen.
 */
public enum ScaleMode {
    Original, Expand, Fullscreen
}
