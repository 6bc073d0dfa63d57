package app.remote;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The operations that may be sent to the projector, and the rule for file names.
 */
public final class SafeNames {
    public static final Set<String> COMMANDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "status", "transferBegin", "transferChunk", "transferFinish", "transferDiscard",
            "transferDownload", "transferRead", "uploadFinish", "commitInstall", "downloadBegin")));

    private SafeNames() {
    }

    /** One path segment: not empty, not "." or "..", at most 255 characters, no separator or control. */
    public static void validateFileName(String name) throws IOException {
        if (name == null || name.isEmpty() || name.length() > 255 || name.equals(".") || name.equals("..")) {
            throw new IOException("name");
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 0x20 || c == 0x7f || c == '/' || c == '\\') throw new IOException("name");
        }
    }
}
