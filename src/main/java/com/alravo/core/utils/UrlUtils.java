/*
 * Splits URI strings into scheme, path, query and fragment offsets with getUriIndices; resolve
 * uses those offsets to join a reference onto a base, then removeDotSegments collapses . and ..
 * segments in place in the joined path. The remaining static helpers build an encoded query
 * string, read a Range header and reduce a URL to its origin.
 */
package com.alravo.core.utils;

import android.net.Uri;
import android.text.TextUtils;

import org.jetbrains.annotations.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class UrlUtils {
    public static Uri resolve(@Nullable String baseUri, @Nullable String referenceUri) {
        String resolved;
        StringBuilder builder = new StringBuilder();
        // Null becomes empty, so an empty reference resolves to the base without its fragment.
        if (baseUri == null) {
            baseUri = "";
        }
        if (referenceUri == null) {
            referenceUri = "";
        }
        int[] refIndices = getUriIndices(referenceUri);
        if (refIndices[0] != -1) {
            // The reference has a scheme: only its dot segments are removed.
            builder.append(referenceUri);
            removeDotSegments(builder, refIndices[1], refIndices[2]);
            resolved = builder.toString();
        } else {
            int[] baseIndices = getUriIndices(baseUri);
            int refFragmentIndex = refIndices[3];
            // Fragment-only reference: base through its query plus the reference; a/b?q#f and #g
            // give a/b?q#g.
            if (refFragmentIndex == 0) {
                resolved = builder.append(baseUri, 0, baseIndices[3]).append(referenceUri).toString();
            } else {
                int refQueryIndex = refIndices[2];
                // Query-first reference: base path kept, query and fragment replaced.
                if (refQueryIndex == 0) {
                    resolved = builder.append(baseUri, 0, baseIndices[2]).append(referenceUri).toString();
                } else {
                    int refPathIndex = refIndices[1];
                    // Path index 0 means the reference has no scheme or authority; otherwise it
                    // begins with an authority and keeps only the base scheme.
                    if (refPathIndex == 0) {
                        // Absolute path: base scheme and authority, then the reference.
                        if (referenceUri.charAt(refPathIndex) == '/') {
                            resolved = removeDotSegments(builder.append(baseUri, 0, baseIndices[1]).append(referenceUri), baseIndices[1], refIndices[2] + baseIndices[1]);
                        } else {
                            int baseSchemeColonIndex = baseIndices[0];
                            if (baseSchemeColonIndex + 2 < baseIndices[1] && baseIndices[1] == baseIndices[2]) {
                                resolved = removeDotSegments(builder.append(baseUri, 0, baseIndices[1]).append('/').append(referenceUri), baseIndices[1], refIndices[2] + baseIndices[1] + 1);
                            } else {
                                int lastSlashIndex = baseUri.lastIndexOf(47, baseIndices[2] - 1);
                                int prefixEnd = lastSlashIndex == -1 ? baseIndices[1] : lastSlashIndex + 1;
                                resolved = removeDotSegments(builder.append(baseUri, 0, prefixEnd).append(referenceUri), baseIndices[1], prefixEnd + refIndices[2]);
                            }
                        }
                    } else {
                        int schemeEnd = baseIndices[0] + 1;
                        resolved = removeDotSegments(builder.append(baseUri, 0, schemeEnd).append(referenceUri), refPathIndex + schemeEnd, schemeEnd + refQueryIndex);
                    }
                }
            }
        }
        return Uri.parse(resolved);
    }

    // Returns {scheme colon index, path index, query index, fragment index}.
    public static int[] getUriIndices(String uriString) {
        if (TextUtils.isEmpty(uriString)) {
            // Empty input: no scheme, other indices 0.
            return new int[]{-1, 0, 0, 0};
        }
        int fragmentIndex = uriString.length();
        int hashIndex = uriString.indexOf(35);
        if (hashIndex != -1) {
            fragmentIndex = hashIndex;
        }
        int queryIndex = uriString.indexOf(63);
        if (queryIndex == -1 || queryIndex > fragmentIndex) {
            queryIndex = fragmentIndex;
        }
        int slashIndex = uriString.indexOf(47);
        int schemeIndexLimit = slashIndex == -1 || slashIndex > queryIndex ? queryIndex : slashIndex;
        int schemeColonIndex = uriString.indexOf(58);
        // A colon counts as a scheme only before the first slash and the query.
        if (schemeColonIndex > schemeIndexLimit) {
            schemeColonIndex = -1;
        }
        // Authority means two slashes right after the colon or at the start; its path starts at
        // the next slash or at the query.
        boolean hasAuthority = schemeColonIndex + 2 < queryIndex && uriString.charAt(schemeColonIndex + 1) == '/' && uriString.charAt(schemeColonIndex + 2) == '/';
        int pathIndex;
        if (hasAuthority) {
            pathIndex = uriString.indexOf(47, schemeColonIndex + 3);
            if (pathIndex == -1 || pathIndex > queryIndex) {
                pathIndex = queryIndex;
            }
        } else {
            pathIndex = schemeColonIndex + 1;
        }
        return new int[]{schemeColonIndex, pathIndex, queryIndex, fragmentIndex};
    }

    public static String buildQueryString(Map<String, List<String>> map) {
        // Null or empty map gives null.
        if (map == null) {
            return null;
        }
        if (map.size() == 0) {
            return null;
        }
        Iterator<String> it = map.keySet().iterator();
        StringBuilder builder = new StringBuilder();
        while (it.hasNext()) {
            String key = it.next();
            // Only each key's first value is used, and only values are UTF-8 form-encoded: a=[x y]
            // gives a=x+y.
            String value = map.get(key).get(0);
            if (!TextUtils.isEmpty(value)) {
                try {
                    value = URLEncoder.encode(value, "utf-8");
                } catch (UnsupportedEncodingException ignored) {
                    // the raw value is kept
                }
            }
            builder.append("&");
            builder.append(key);
            builder.append("=");
            builder.append(value);
        }
        if (builder.length() <= 1) {
            return null;
        }
        // Drops the leading ampersand.
        return builder.substring(1);
    }

    public static String getRangeHeader(Map<String, String> map) {
        String range = map.get("range");
        if (range == null) {
            range = map.get("Range");
        }
        if (range == null) {
            range = map.get("RANGE");
        }
        // Three key spellings are tried; bytes=0- means the whole resource and is reported as
        // null, like no header.
        return (range == null || !range.equals("bytes=0-")) ? range : null;
    }

    public static URL getOrigin(URL url) throws MalformedURLException {
        String protocol = url.getProtocol();
        String host = url.getHost();
        int port = url.getPort();
        String origin = String.format("%s://%s", protocol, host);
        if (port >= 0) {
            origin = String.format(Locale.ROOT, "%s:%d", origin, Integer.valueOf(port));
        }
        return new URL(origin);
    }

    /**
     * Edits the builder in place over offset to limit, shrinking limit after each deletion so it
     * still marks the range end.
     */
    public static String removeDotSegments(StringBuilder builder, int offset, int limit) {
        if (offset >= limit) {
            return builder.toString();
        }
        // A leading slash is skipped and never removed.
        if (builder.charAt(offset) == '/') {
            offset++;
        }
        int index = offset;
        int segmentStart = index;
        while (index <= limit) {
            int nextSegmentStart;
            if (index == limit) {
                nextSegmentStart = index;
            } else {
                if (builder.charAt(index) != '/') {
                    index++;
                    continue;
                }
                nextSegmentStart = index + 1;
            }
            int afterSegmentStart = segmentStart + 1;
            if (index == afterSegmentStart && builder.charAt(segmentStart) == '.') {
                // "." segment
                builder.delete(segmentStart, nextSegmentStart);
                // The . branch keeps segmentStart, so scanning resumes where the removed segment
                // began.
                limit -= nextSegmentStart - segmentStart;
            } else {
                if (index == segmentStart + 2 && builder.charAt(segmentStart) == '.' && builder.charAt(afterSegmentStart) == '.') {
                    // ".." segment: drop it together with the preceding segment
                    segmentStart -= 2;
                    index = builder.lastIndexOf("/", segmentStart) + 1;
                    int removeFrom;
                    // Removal never starts before offset, so /../a becomes /a.
                    if (index > offset) {
                        removeFrom = index;
                    } else {
                        removeFrom = offset;
                    }
                    builder.delete(removeFrom, nextSegmentStart);
                    limit -= nextSegmentStart - removeFrom;
                } else {
                    index++;
                }
                segmentStart = index;
            }
            index = segmentStart;
        }
        return builder.toString();
    }
}
