package com.alravo.core.p2p;

import org.jetbrains.annotations.NotNull;
import kotlin.Metadata;

@Metadata(bv = {}, d1 = "\u00000\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\u0010\u000e\n\0\n\u0002\u0010\b\n\0\n\u0002\u0010\u000b\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u0012\n\u0002\b\u0003\n\u0002\u0010\t\n\u0002\b\u0003\bf\u0018\u00002\u00020\u0001J \u0010\t\u001a\u00020\b2\u0006\u0010\u0003\u001a\u00020\u00022\u0006\u0010\u0005\u001a\u00020\u00042\u0006\u0010\u0007\u001a\u00020\u0006H&J\u0018\u0010\r\u001a\u00020\b2\u0006\u0010\u000b\u001a\u00020\n2\u0006\u0010\f\u001a\u00020\u0002H&J\u0018\u0010\u0010\u001a\u00020\b2\u0006\u0010\f\u001a\u00020\u00022\u0006\u0010\u000f\u001a\u00020\u000eH&\u00a8\u0006\u0011", d2 = {"Lcom/alravo/core/p2p/LoaderCallback;", "", "", "segId", "", "code", "", "reuse", "Lkotlin/l2;", "onFailure", "", "data", "contentType", "onResponse", "", "contentLength", "onHeader", "sdk_release"}, k = 1, mv = {1, 5, 1})
public interface LoaderCallback {
    void onFailure(@NotNull String segId, int code, boolean reuse);

    void onHeader(@NotNull String contentType, long contentLength);

    void onResponse(@NotNull byte[] data, @NotNull String contentType);
}
