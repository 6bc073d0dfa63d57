/*
 * Moves files between the phone and a projector as JSON commands over primaryClient's session,
 * keeping resume tokens in a private SharedPreferences file. An upload opens with transferBegin
 * and re-hashes any prefix the peer already holds. It then sends base64 chunks with transferChunk
 * and closes with transferFinish, which carries the whole-file SHA-256. A download prepares with
 * transferDownload, appends transferRead chunks to a .part file in app storage, checks the hash,
 * then copies the file into Downloads or a chosen URI. Both directions save their token under a
 * namespaced hashKey before moving data, and report each phase through reportProgress on
 * secondaryClient's session.
 */
package app.remote2;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.remote.RemoteProtocol;
import app.remote.SafeNames;
import callbacks.ResultMessage;
import uz.vidda.vidda_nova_remote.MainActivity;

public final class FileTransfer {
    /**
     * Chunk size in bytes (262144). The upload requires the peer to report this same value, and
     * each downloaded chunk may not exceed it.
     */
    private static final int CHUNK = 256 * 1024;
    /**
     * Upper bound, 2 GiB (2147483648 bytes), on the size a download prepare response may announce.
     */
    private static final long MAX_FILE = 2L * 1024 * 1024 * 1024;
    public final Context context;
    public final String namespace;
    public final ApiClient primaryClient;
    public final ApiClient secondaryClient;
    public final SharedPreferences prefs;
    /**
     * Time of the last progress post in elapsedRealtime milliseconds. Only reportProgress reads
     * and writes it, to throttle posts.
     */
    public long lastProgressTime;

    public FileTransfer(MainActivity activity, String namespace, ApiClient primary, ApiClient secondary) {
        this.context = activity;
        this.namespace = namespace;
        this.primaryClient = primary;
        this.secondaryClient = secondary;
        // Resume tokens and expected hashes are stored here, under keys produced by hashKey.
        this.prefs = activity.getSharedPreferences("remote_files_v2", MainActivity.MODE_PRIVATE);
    }

    /**
     * Uploads the content at uri and resumes where an earlier attempt stopped. Returns the peer's
     * response as is when it refuses, reports a conflict or says the file is complete; otherwise
     * returns the transferFinish response. Mismatched metadata, size or offset throw IOException,
     * which leaves the stored token for a retry.
     */
    public JSONObject uploadFile(Uri uri, String rawName, long size, JSONObject request)
            throws IOException, NoSuchAlgorithmException, JSONException {
        String name = request.optString("name", rawName);
        SafeNames.validateFileName(name);
        String mode = request.optString("mode", "transfer");
        // The key covers uri, name, size, mode and the optional stamp, so changing any of them
        // starts a new transfer instead of reusing an old token. On first use the token is empty.
        String key = hashKey("upload:" + uri + ':' + name + ':' + size + ':' + mode + ':' + request.optString("stamp"));
        String token = prefs.getString(key, "");
        long uploaded = 0;
        reportProgress("Подготовка / проверка докачки", 0, size, true);
        JSONObject headerRequest = new JSONObject(request.toString())
                .put("op", "transferBegin")
                .put("name", name)
                .put("size", size)
                .put("token", token);
        JSONObject response = primaryClient.session.sendCommand(headerRequest);
        if (!response.optBoolean("ok") || response.optBoolean("conflict")) {
            return response;
        }
        if (response.optBoolean("complete")) {
            // The peer already holds the full file, so the local checkpoint is dropped.
            prefs.edit().remove(key).apply();
            return response;
        }
        token = response.getString("token");
        if (!token.matches("[a-f0-9]{32}")) {
            throw new IOException("metadata");
        }
        // commit writes synchronously, so the token is on disk before any data is sent and an
        // interrupted upload can resume with it.
        if (!prefs.edit().putString(key, token).commit()) {
            throw new IOException("checkpoint");
        }
        // offset is how many bytes the peer already holds. For example, offset 524288 means two
        // 262144-byte chunks are re-read and hashed locally before sending resumes.
        long offset = response.getLong("offset");
        if (offset < 0
                || offset > size
                || response.getInt("chunk") != CHUNK) {
            throw new IOException("metadata");
        }

        // digest covers the whole file for transferFinish. sourceDigest covers only the prefix
        // already uploaded, for comparison with the peer's prefix hash.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        MessageDigest sourceDigest = MessageDigest.getInstance("SHA-256");
        byte[] data = new byte[CHUNK];
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("source");
            // Re-hash the part the projector already has to make sure the source did not change
            while (uploaded < offset) {
                // Each read is capped at offset - uploaded, so the prefix hash stops exactly at
                // offset even when offset is not a multiple of CHUNK.
                int read = input.read(data, 0, (int) Math.min(CHUNK, offset - uploaded));
                // The source ended before offset, so it is now shorter than what was uploaded
                // earlier.
                if (read < 0) throw new IOException("size_changed");
                if (read == 0) continue;
                digest.update(data, 0, read);
                sourceDigest.update(data, 0, read);
                uploaded += read;
                reportProgress("Проверка сохранённой части", uploaded, size, false);
            }
            // On a mismatch the peer's partial file is discarded and the checkpoint is cleared, so
            // the next attempt restarts from zero.
            if (!RemoteProtocol.toHex(sourceDigest.digest()).equals(response.getString("prefix"))) {
                primaryClient.session.sendCommand(new JSONObject()
                        .put("op", "transferDiscard")
                        .put("token", token));
                prefs.edit().remove(key).apply();
                return new JSONObject()
                        .put("ok", false)
                        .put("message", "Исходный файл изменился. Повторите передачу с начала");
            }

            reportProgress("Передача на проектор", uploaded, size, true);
            while (true) {
                // A read may return fewer than CHUNK bytes. Each read is sent as its own chunk at
                // the current offset.
                int read = input.read(data);
                if (read == -1) break;
                if (read == 0) continue;
                long nextOffset = uploaded + read;
                // Stops a source that grew after size was measured.
                if (nextOffset > size) throw new IOException("size_changed");
                JSONObject part = primaryClient.session.sendCommand(new JSONObject()
                        .put("op", "transferChunk")
                        .put("token", token)
                        .put("offset", uploaded)
                        .put("data", Base64.encodeToString(data, 0, read, Base64.NO_WRAP)));
                if (!part.optBoolean("ok")) return part;
                // The peer must acknowledge exactly the new end offset. Any other value means the
                // two sides disagree on position.
                if (part.getLong("received") != nextOffset) throw new IOException("offset");
                // The whole-file hash takes in a chunk only after the peer has accepted it.
                digest.update(data, 0, read);
                uploaded = nextOffset;
                reportProgress("Передача на проектор", uploaded, size, false);
            }
        }
        // A source shorter than size ends the loop early and is caught here.
        if (uploaded != size) throw new IOException("size_changed");
        reportProgress(mode.equals("install")
                        ? "Проверка APK / установка через ADB"
                        : "Проверка / сохранение на проекторе",
                size, size, true);
        JSONObject finish = primaryClient.session.sendCommand(new JSONObject()
                .put("op", "transferFinish")
                .put("token", token)
                .put("sha256", RemoteProtocol.toHex(digest.digest())));
        // When finishing fails, the checkpoint is kept so a retry can reuse the token.
        if (finish.optBoolean("ok") && !finish.optBoolean("conflict")) {
            prefs.edit().remove(key).apply();
        }
        return finish;
    }

    /**
     * Fetches a file from one of five shared folders on the peer into app storage, then publishes
     * it. An earlier .part file is resumed when the peer's hash still matches. Returns the peer's
     * response when it refuses a step, and ok with a message on success.
     */
    public JSONObject downloadFile(Uri saveUri, String path)
            throws IOException, NoSuchAlgorithmException, JSONException {
        if (path == null || path.length() > 1024) {
            throw new IOException("Некорректный путь");
        }
        // Limit -1 keeps empty segments, so a leading, trailing or doubled slash produces an empty
        // part that is passed to validateFileName.
        String[] parts = path.split("/", -1);
        List<String> roots = Arrays.asList("Download", "Pictures", "Movies", "Music", "Documents");
        // Only the first segment is checked against the roots. For example, Movies/clip.mp4 passes
        // and Android/data does not.
        if (!roots.contains(parts[0])) {
            throw new IOException("Доступны только общие папки файлов и медиа, не данные приложений");
        }
        for (String part : parts) {
            SafeNames.validateFileName(part);
        }
        // The key depends on path alone, so repeated downloads of the same path share one
        // checkpoint and one temp file.
        String key = hashKey("download:" + path);
        File cacheDir = new File(context.getFilesDir(), "remote-downloads");
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) throw new IOException("space");
        // Drop partial downloads older than two days
        File[] stale = cacheDir.listFiles();
        if (stale != null) {
            for (File file : stale) {
                // 48 hours is 172800000 ms, measured from each file's last-modified time. This
                // runs before temp is chosen, so an old partial file for this same path is removed
                // too.
                if (System.currentTimeMillis() - file.lastModified() > 48L * 60 * 60 * 1000) {
                    file.delete();
                }
            }
        }
        File temp = new File(cacheDir, key + ".part");
        reportProgress("Подготовка файла на проекторе", 0, 0, true);
        JSONObject prepare = primaryClient.session.sendCommand(new JSONObject()
                .put("op", "transferDownload")
                .put("path", path)
                .put("token", prefs.getString(key, "")));
        if (!prepare.optBoolean("ok")) return prepare;

        String token = prepare.getString("token");
        String expectedHash = prepare.getString("sha256");
        String name = prepare.getString("name");
        SafeNames.validateFileName(name);
        long size = prepare.getLong("size");
        if (!token.matches("[a-f0-9]{32}")
                || !expectedHash.matches("[a-f0-9]{64}")
                || size < 0
                || size > MAX_FILE) {
            throw new IOException("metadata");
        }

        // The partial file is reused only if it was written for the same hash and is not longer
        // than the new size. Otherwise the download restarts at zero.
        if (!expectedHash.equals(prefs.getString(key + "hash", "")) || temp.length() > size) {
            temp.delete();
        }
        long received = temp.length();
        // Needs room for the remaining bytes plus a 128 MiB margin. For example, size 1 GiB with
        // 256 MiB already received needs 896 MiB free.
        if (cacheDir.getUsableSpace() < size - received + (128L * 1024 * 1024)) {
            throw new IOException("space");
        }
        // Token and hash are committed synchronously before reading starts, so a later call can
        // tell whether the partial file is still valid.
        if (!prefs.edit()
                .putString(key, token)
                .putString(key + "hash", expectedHash)
                .commit()) {
            throw new IOException("checkpoint");
        }

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] data = new byte[CHUNK];
        // Existing partial content goes through the digest first, so the final hash covers the
        // whole file.
        try (InputStream existing = received > 0 ? new FileInputStream(temp) : null) {
            while (existing != null) {
                int read = existing.read(data);
                if (read == -1) break;
                digest.update(data, 0, read);
            }
        }

        reportProgress("Скачивание на телефон", received, size, true);
        // Append mode continues after the bytes already in temp.
        try (FileOutputStream output = new FileOutputStream(temp, true)) {
            while (received < size) {
                JSONObject part = primaryClient.session.sendCommand(new JSONObject()
                        .put("op", "transferRead")
                        .put("token", token)
                        .put("offset", received));
                if (!part.optBoolean("ok")) return part;
                String encoded = part.getString("data");
                // 350000 base64 characters decode to at most about 262500 bytes, just over CHUNK.
                // The check runs before decoding allocates the array.
                if (encoded.length() > 350000) throw new IOException("chunk");
                byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
                // Each chunk must be non-empty, no larger than CHUNK, stay within size, and match
                // the peer's reported end offset.
                if (bytes.length < 1
                        || bytes.length > CHUNK
                        || received + bytes.length > size
                        || part.getLong("received") != received + bytes.length) {
                    throw new IOException("offset");
                }
                output.write(bytes);
                digest.update(bytes);
                received += bytes.length;
                reportProgress("Скачивание на телефон", received, size, false);
            }
            // Forces the data to storage before the hash check and the copy.
            output.getFD().sync();
        }
        // A wrong hash deletes the partial file, so the next attempt starts over.
        if (!RemoteProtocol.toHex(digest.digest()).equals(expectedHash)) {
            temp.delete();
            throw new IOException("checksum");
        }
        // The copy needs room for the full file again, plus the same 128 MiB margin.
        if (cacheDir.getUsableSpace() < size + (128L * 1024 * 1024)) {
            throw new IOException("space");
        }
        reportProgress("Сохранение в Загрузки телефона", size, size, true);

        Uri destination;
        // On API 29+ a pending Downloads entry is created. IS_PENDING 1 keeps it hidden until the
        // copy finishes. Older versions write to saveUri.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, name);
            values.put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream");
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            values.put(MediaStore.Downloads.IS_PENDING, 1);
            destination = context.getContentResolver().insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    values);
        } else {
            destination = saveUri;
        }
        // insert can return null, and the given saveUri is used without a check before this point.
        if (destination == null) throw new IOException("destination");
        try {
            try (InputStream input = new FileInputStream(temp);
                 OutputStream output = context.getContentResolver().openOutputStream(destination, "w")) {
                // openOutputStream can return null.
                if (output == null) throw new IOException("destination");
                int read;
                while ((read = input.read(data)) != -1) output.write(data, 0, read);
                output.flush();
            }
            // Clearing IS_PENDING makes the entry visible to other apps only after the copy is
            // complete.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.IS_PENDING, 0);
                context.getContentResolver().update(destination, values, null, null);
            }
        } catch (Throwable error) {
            // On API 29+ the half-written pending entry is removed. On older versions saveUri is
            // left as it is.
            if (Build.VERSION.SDK_INT >= 29) {
                try {
                    context.getContentResolver().delete(destination, null, null);
                } catch (Exception ignored) {
                }
            }
            // Rethrown after cleanup. temp and the checkpoint stay, so a later call finds received
            // equal to size and goes straight to the copy.
            throw error;
        }
        // Local state is cleared before the peer is told to discard its token. A failed discard is
        // ignored because the file is already saved.
        temp.delete();
        prefs.edit().remove(key).remove(key + "hash").apply();
        try {
            primaryClient.session.sendCommand(new JSONObject()
                    .put("op", "transferDiscard")
                    .put("token", token));
        } catch (Exception ignored) {
        }
        return new JSONObject()
                .put("ok", true)
                .put("message", Build.VERSION.SDK_INT >= 29
                        ? "Файл сохранён в Загрузки телефона"
                        : "Файл сохранён в выбранную папку");
    }

    /**
     * Prefixing namespace keeps keys of different instances apart. For example, hashKey of
     * download:Movies/a.mp4 is the hex SHA-256 of namespace:download:Movies/a.mp4.
     */
    public String hashKey(String value) {
        return RemoteProtocol.toHex(RemoteProtocol.sha256((namespace + ":" + value).getBytes(StandardCharsets.UTF_8)));
    }

    // Progress updates are throttled to one per 150 ms unless forced
    public void reportProgress(String phase, long done, long total, boolean force) {
        long now = SystemClock.elapsedRealtime();
        // A forced report always goes out and restarts the 150 ms window. An unforced call 100 ms
        // after the last post is dropped.
        if (!force && now - lastProgressTime < 150) return;
        lastProgressTime = now;
        RemoteConnection session = secondaryClient.session;
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("phase", phase);
        payload.put("done", done);
        payload.put("total", total);
        // The payload of phase, done and total is posted as ResultMessage code 23 through the
        // session's mainHandler, so it is delivered on that handler's thread.
        session.mainHandler.post(new ResultMessage(23, session, payload));
    }
}
