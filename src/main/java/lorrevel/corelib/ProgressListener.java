/*
 * Asked by HttpEngine after each block; total is -1 when unknown.
 */
package lorrevel.corelib;

/**
 * Told how much of a transfer is done; returning true cancels it.
 */
public interface ProgressListener {
    boolean onProgress(int done, int total);
}
