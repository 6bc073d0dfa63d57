/*
 * Immutable value describing one release: the raw json it came from, version code and name,
 * download url, hash, size, channel, notes and minimum SDK. equals and hashCode use all nine
 * fields, and toString prints them under the label Release.
 */
package app.remote2;

import kotlin.jvm.internal.Intrinsics;

public final class ReleaseInfo {
    public final String json;
    public final long code;
    public final String version;
    public final String url;
    public final String hash;
    public final long size;
    public final String channel;
    public final String notes;
    public final int minSdk;

    public ReleaseInfo(String json, long code, String version, String url,
                String hash, long size, String channel, String notes, int minSdk) {
        this.json = json;
        this.code = code;
        this.version = version;
        this.url = url;
        this.hash = hash;
        this.size = size;
        this.channel = channel;
        this.notes = notes;
        this.minSdk = minSdk;
    }

    /**
     * Builds the local APK name from the code and the first 16 hash characters. For example, code
     * 42 gives remote-42- followed by those 16 characters and .apk. A hash shorter than 16
     * characters is used whole.
     */
    public String fileName() {
        return "remote-" + code + "-" + kotlin.text.StringsKt.take(hash, 16) + ".apk";
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReleaseInfo)) {
            return false;
        }
        ReleaseInfo other = (ReleaseInfo) o;
        // areEqual treats two nulls as equal, so equals accepts null reference fields.
        if (!Intrinsics.areEqual(json, other.json)) {
            return false;
        }
        if (code != other.code) {
            return false;
        }
        if (!Intrinsics.areEqual(version, other.version)) {
            return false;
        }
        if (!Intrinsics.areEqual(url, other.url)) {
            return false;
        }
        if (!Intrinsics.areEqual(hash, other.hash)) {
            return false;
        }
        if (size != other.size) {
            return false;
        }
        if (!Intrinsics.areEqual(channel, other.channel)) {
            return false;
        }
        if (!Intrinsics.areEqual(notes, other.notes)) {
            return false;
        }
        return minSdk == other.minSdk;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order with multiplier 31. Every reference field must be
        // non-null here or hashCode throws NullPointerException.
        int result = json.hashCode() * 31;
        result = (Long.hashCode(code) + result) * 31;
        result = (version.hashCode() + result) * 31;
        result = (url.hashCode() + result) * 31;
        result = (hash.hashCode() + result) * 31;
        result = (Long.hashCode(size) + result) * 31;
        result = (channel.hashCode() + result) * 31;
        result = (notes.hashCode() + result) * 31;
        return Integer.hashCode(minSdk) + result;
    }

    @Override
    public final String toString() {
        return "Release(json=" + json + ", code=" + code + ", version=" + version + ", url=" + url + ", hash=" + hash
                + ", size=" + size + ", channel=" + channel + ", notes=" + notes + ", minSdk=" + minSdk + ")";
    }
}
