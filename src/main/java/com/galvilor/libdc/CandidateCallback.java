/*
 * Single-method listener receiving a candidate string and its mid, both non-null.
 */
package com.galvilor.libdc;

import androidx.annotation.NonNull;

public interface CandidateCallback {

    void onCandidate(@NonNull String candidate, @NonNull String mid);
}
