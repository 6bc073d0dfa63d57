/*
 * Runs file picking, saving, upload and download through Host and the FileTransfer of a live link,
 * checking resume, checkpoints and refusals. Docs answers the picked URI's name and size. serve()
 * gives that URI its bytes and can cut them off partway, so a first upload fails and leaves a
 * checkpoint behind. Checkpoints live in the remote_files_v2 preferences under keys from
 * FileTransfer.hashKey. The commands the receiver recorded are read back to find the offset at
 * which a transfer resumed.
 */
package uz.vidda.vidda_nova_remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import A.a_2.Reply;
import app.remote.*;
import app.remote2.*;
import hosts.*;

/** The file jobs against the stand-in projector; the picker and its provider are played here. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
    static final Uri DOC = Uri.parse("content://docs/a");
    /**
     * CUT stops a served source at 300000 bytes, half of BYTES. ALL never cuts. CHUNK, 262144
     * bytes, is the size of the partial download kept on the phone, and so the offset a download
     * resumes from.
     */
    static final int CUT = 300000, ALL = Integer.MAX_VALUE, CHUNK = 262144;
    /**
     * Filled from a fixed seed, so every run sends the same 600000 bytes.
     */
    static final byte[] BYTES = new byte[600000];
    static { new Random(7).nextBytes(BYTES); }
    private ProjectorReceiver projector;
    private Host host;

    /** The provider behind the picked URI: its name and size. */
    public static class Docs extends ContentProvider {
        /**
         * Answers one row whatever is asked, putting the name in the first requested column and
         * the size in the second.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[]{"a.bin", BYTES.length});
            return c;
        }
        public boolean onCreate() { return true; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The picked file's bytes; reading past cut fails, as a cut-off source does. */
    static void serve(byte[] bytes, int cut) {
        // Each open gets a fresh stream, so the count of bytes read starts at zero for every read
        // pass.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(DOC,
                () -> new FilterInputStream(new ByteArrayInputStream(bytes)) {
                    int at;

                    // Reads are capped at the cut, so with a cut of 300000 exactly 300000 bytes
                    // arrive and the next read throws. A -1 at end of stream is not counted.
                    public int read(byte[] b, int off, int len) throws IOException {
                        if (at >= cut) throw new IOException("cut");
                        int read = super.read(b, off, Math.min(len, cut - at));
                        at += Math.max(read, 0);
                        return read;
                    }
                });
    }

    interface Job { Object run() throws Exception; }

    /**
     * Passes only when job throws an Exception with exactly this message; the AssertionError from
     * fail is not caught.
     */
    static void fails(String message, Job job) {
        try {
            job.run();
            fail(message);
        } catch (Exception error) {
            assertEquals(message, error.getMessage());
        }
    }

    @Before
    public void start() throws Exception {
        AndroidKeyStoreProvider.register();
        projector = ProjectorReceiver.start(Files.createTempDirectory("projector").toFile(), 0);
        host = new Host();
        // Registers Docs under the authority docs, the one DOC uses.
        Robolectric.setupContentProvider(Docs.class, "docs");
    }

    @After
    public void stop() throws Exception {
        host.controller.destroy();
        projector.close();
    }

    private FileTransfer pair() throws IOException {
        host.remote("pair", Map.of("host", "127.0.0.1", "port", projector.port));
        assertEquals(true, host.remote("confirm", Map.of("match", true)).result);
        // The FileTransfer of the live link, for tests that call its methods directly.
        return ((RemoteConnection) host.messenger.handlers.get(Host.REMOTE)).openFileTransfer();
    }

    private Reply pick(int resultCode) {
        Reply reply = host.messenger.send(Host.REMOTE, "pickFile", null);
        // Answers the picker's request code 710 with DOC as the chosen document.
        host.activity.onActivityResult(710, resultCode, new Intent().setData(DOC));
        return Host.await(reply, 30000);
    }

    private SharedPreferences checkpoints() {
        return host.activity.getSharedPreferences("remote_files_v2", Context.MODE_PRIVATE);
    }

    /** The offset of the first op command sent since the count of commands was from. */
    private long firstOffset(String op, int from) throws Exception {
        // Only commands from index from onward are searched, so offsets from earlier transfers are
        // not matched.
        for (JSONObject c : projector.commands.subList(from, projector.commands.size()))
            if (op.equals(c.getString("op"))) return c.getLong("offset");
        throw new AssertionError(op);
    }

    private Object upload() {
        Reply reply = host.remote("upload", Map.of("json", "{}"));
        // Returns the error code when there is one, and the result otherwise.
        return reply.errorCode != null ? reply.errorCode : reply.result;
    }

    @Test
    public void pickFileAnswersNameAndSizeNullOnCancelAndBusyWhileOpen() {
        Reply first = host.messenger.send(Host.REMOTE, "pickFile", null);
        // The picker starts a document chooser with request code 710. A second pickFile while the
        // chooser is open answers busy.
        IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertEquals(710, started.requestCode);
        assertEquals("busy", host.remote("pickFile", null).errorCode);
        host.activity.onActivityResult(710, Activity.RESULT_OK, new Intent().setData(DOC));
        // The answer carries the provider's name and the size as a long. A cancelled pick
        // completes with null.
        assertEquals(Map.of("name", "a.bin", "size", 600000L), Host.await(first, 30000).result);
        Reply cancelled = pick(Activity.RESULT_CANCELED);
        assertTrue(cancelled.done);
        assertNull(cancelled.result);
    }

    @Test
    public void saveFileAnswersTrueAtOnceWithoutDialog() {
        assertEquals(true, host.remote("saveFile", Map.of("name", "b.bin")).result);
        // saveFile answers true at once and starts no activity.
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void uploadResumesFromTheProjectorsOffsetAndRefusesAChangedSource() throws Exception {
        // The checkpoint key for this URI, name and size.
        String key = pair().hashKey("upload:" + DOC + ":a.bin:600000:transfer:");
        pick(Activity.RESULT_OK);
        serve(BYTES, CUT);
        // The cut source makes the first upload fail.
        assertEquals("operation_failed", upload());
        byte[] changed = BYTES.clone();
        // With its first byte changed, the full source is refused with the changed-source message
        // instead of being resumed.
        changed[0]++;
        serve(changed, ALL);
        assertTrue(upload().toString().contains("Исходный файл изменился"));
        serve(BYTES, CUT);
        upload();
        // After another cut, the checkpoint holds a 32-digit lowercase hex token.
        assertTrue(checkpoints().getString(key, "").matches("[a-f0-9]{32}"));
        serve(BYTES, ALL);
        int from = projector.commands.size();
        assertTrue(new JSONObject((String) upload()).getBoolean("ok"));
        // The full upload's first chunk starts at 300000, the bytes the receiver already holds,
        // and the stored file equals BYTES.
        assertEquals(CUT, firstOffset("transferChunk", from));
        assertArrayEquals(BYTES, Files.readAllBytes(new File(projector.folder, "a.bin").toPath()));
        // Success clears the checkpoint and sends at least one transferProgress call for the
        // upload phase.
        assertFalse(checkpoints().contains(key));
        assertTrue(host.messenger.sent.stream().anyMatch(call -> call.method.equals("transferProgress")
                && ((Map<?, ?>) call.arguments).get("phase").equals("Передача на проектор")));
    }

    /** The projector offers Download/b.bin; the phone holds partial of it and Downloads takes the copy. */
    private File offer(FileTransfer transfer, byte[] partial) throws IOException {
        // The receiver offers the full BYTES at Download/b.bin.
        File source = new File(projector.folder, "Download/b.bin");
        source.getParentFile().mkdirs();
        Files.write(source.toPath(), BYTES);
        String key = transfer.hashKey("download:Download/b.bin");
        // The SHA-256 of the whole file is stored under key plus hash, and the partial goes to
        // remote-downloads/<key>.part.
        checkpoints().edit().putString(key + "hash", RemoteProtocol.toHex(RemoteProtocol.sha256(BYTES))).commit();
        File part = new File(host.activity.getFilesDir(), "remote-downloads/" + key + ".part");
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), partial);
        return part;
    }

    /** The copy read back from the Downloads entry that the app inserted last. */
    private byte[] saved() throws IOException {
        ContentResolver resolver = host.activity.getContentResolver();
        // Downloads entries are numbered in insert order, so the number of inserts is the id of
        // the last entry.
        Uri entry = Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + shadowOf(resolver).getInsertStatements().size());
        try (InputStream input = resolver.openInputStream(entry)) {
            return input.readAllBytes();
        }
    }

    @Test
    public void downloadResumesAPartialIntoDownloadsAndDropsABadOne() throws Exception {
        FileTransfer transfer = pair();
        byte[] bad = Arrays.copyOf(BYTES, CHUNK);
        // A partial of CHUNK bytes with byte 9 altered.
        bad[9]++;
        File part = offer(transfer, bad);
        Map<String, Object> path = Map.of("path", "Download/b.bin");
        // The bad partial makes the download fail, and the partial is deleted.
        assertEquals("operation_failed", host.remote("download", path).errorCode);
        assertFalse(part.exists());
        offer(transfer, Arrays.copyOf(BYTES, CHUNK));
        int from = projector.commands.size();
        assertTrue(new JSONObject((String) host.remote("download", path).result).getBoolean("ok"));
        // A good partial resumes: the first transferRead asks from 262144, and the saved copy
        // matches BYTES. Afterwards both the partial and the hash checkpoint are gone.
        assertEquals(CHUNK, firstOffset("transferRead", from));
        assertArrayEquals(BYTES, saved());
        assertFalse(part.exists());
        assertFalse(checkpoints().contains(transfer.hashKey("download:Download/b.bin") + "hash"));
    }

    @Test
    public void validateFileNameTakesOneSafeSegment() throws Exception {
        // Spaces, several dots and 255 characters are accepted.
        SafeNames.validateFileName("a b.tar.gz");
        SafeNames.validateFileName("x".repeat(255));
        // Refused: null, empty, . and .., 256 characters, either slash, a newline and the DEL
        // control character.
        for (String name : Arrays.asList(null, "", ".", "..", "x".repeat(256), "a/b", "a\\b", "a\nb", "a\u007fb"))
            fails("name", () -> { SafeNames.validateFileName(name); return null; });
    }

    @Test
    public void transfersRefuseBadSizesOffsetsAndPaths() throws Exception {
        FileTransfer transfer = pair();
        JSONObject plain = new JSONObject();
        serve(BYTES, ALL);
        // The declared size must match the bytes read, so 1000 and 700000 both fail against the
        // 600000 served.
        fails("size_changed", () -> transfer.uploadFile(DOC, "g.bin", 1000, plain));
        fails("size_changed", () -> transfer.uploadFile(DOC, "s.bin", 700000, plain));
        serve(BYTES, CUT);
        // A cut source fails with the stream's own cut message.
        fails("cut", () -> transfer.uploadFile(DOC, "a.bin", 600000, plain));
        // The projector reports the 300000 bytes it holds for a file now 1000 long.
        checkpoints().edit().putString(transfer.hashKey("upload:" + DOC + ":a.bin:1000:transfer:"), checkpoints()
                .getString(transfer.hashKey("upload:" + DOC + ":a.bin:600000:transfer:"), "")).commit();
        // The upload refuses that state with metadata.
        fails("metadata", () -> transfer.uploadFile(DOC, "a.bin", 1000, plain));
        // A null path and a path of 1025 characters are both refused as invalid paths.
        for (String path : Arrays.asList(null, "Download/" + "x".repeat(1016)))
            fails("Некорректный путь", () -> transfer.downloadFile(null, path));
        // Android/data is refused as app data, and a .. segment fails file-name validation with
        // name.
        fails("Доступны только общие папки файлов и медиа, не данные приложений",
                () -> transfer.downloadFile(null, "Android/data/x"));
        fails("name", () -> transfer.downloadFile(null, "Download/../x"));
        // None of these refused downloads reached the receiver as a transferDownload command.
        assertTrue(projector.commands.stream().noneMatch(c -> c.optString("op").equals("transferDownload")));
        // A partial longer than the file is not resumed: reading starts at offset 0 and the saved
        // copy still matches BYTES.
        offer(transfer, Arrays.copyOf(BYTES, BYTES.length + 1));
        assertTrue(transfer.downloadFile(null, "Download/b.bin").getBoolean("ok"));
        assertEquals(0, firstOffset("transferRead", 0));
        assertArrayEquals(BYTES, saved());
    }

    @Test
    public void checkpointKeysTieATokenToOneFileRequestAndProjector() throws Exception {
        FileTransfer transfer = pair();
        serve(BYTES, CUT);
        // The cut leaves a 32-digit hex token under the key.
        fails("cut", () -> transfer.uploadFile(DOC, "a.bin", 600000, new JSONObject()));
        String key = transfer.hashKey("upload:" + DOC + ":a.bin:600000:transfer:");
        String token = checkpoints().getString(key, "");
        assertTrue(token.matches("[a-f0-9]{32}"));
        serve(BYTES, ALL);
        int from = projector.commands.size();
        // With stamp added to the request JSON the upload starts at 0, and the cut token under key
        // is left as it was.
        assertTrue(transfer.uploadFile(DOC, "a.bin", 600000, new JSONObject().put("stamp", "2")).getBoolean("ok"));
        assertEquals(0, firstOffset("transferChunk", from));
        assertEquals(token, checkpoints().getString(key, ""));
        // The same key text hashed by a FileTransfer built with other as its second argument gives
        // a different key.
        assertNotEquals(key, new FileTransfer(host.activity, "other", null, null)
                .hashKey("upload:" + DOC + ":a.bin:600000:transfer:"));
    }
}
