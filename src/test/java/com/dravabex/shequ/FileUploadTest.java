/*
 * Drives MainActivity's file input through the WebView's chrome client and checks what reaches the
 * page's callback. choose builds FileChooserParams, calls onShowFileChooser with a callback that
 * appends each answer to answers, and returns the next activity the app started for a result. The
 * tests then hand a result back through receiveResult. launch registers Picked under the "picked"
 * authority, so the content uris in those results resolve to a type, a name and bytes that all
 * come from the uri's query. Each test gets its own LoopbackSite and launched activity, and the
 * server is stopped afterwards.
 */
package com.dravabex.shequ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Job 5: the page's file input, through MainActivity's WebChromeClient and activity results. */
@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {

    /** A picker's documents: the MIME type and display name come from the uri's query. */
    public static class Picked extends ContentProvider {
        @Override
        public String getType(Uri uri) {
            return uri.getQueryParameter("mime");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only DISPLAY_NAME is offered, whatever projection is asked for. Without a name
            // parameter the row holds null.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getQueryParameter("name")});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Every open writes a fresh temp file. With an ftyp parameter the bytes start with
                // that header, otherwise they are plain text, so the app can be given content that
                // disagrees with the declared type.
                File file = File.createTempFile("picked", null);
                Files.write(file.toPath(), (uri.getQueryParameter("ftyp") != null ? "\0\0\0\u0018ftypisom" : "picked bytes").getBytes());
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                // openFile declares no checked exceptions, so any I/O failure is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }

        public boolean onCreate() {
            return true;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Every value the app passes to the callback is kept in order, null included. Tests read its
     * size to tell whether the app answered, and how often.
     */
    private final List<Uri[]> answers = new ArrayList<>();
    private final ValueCallback<Uri[]> callback = answers::add;
    private LoopbackSite site;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() throws Exception {
        site = new LoopbackSite();
        LoopbackSite.cacheRoutes(site.base);
        activity = LoopbackSite.launch().get();
        webView = activity.findViewById(R.id.webView);
        // The provider is only needed once a result is delivered, so registering it after launch
        // is enough.
        Robolectric.setupContentProvider(Picked.class, "picked");
    }

    @After
    public void stopSite() {
        site.server.stop(0);
    }

    /**
     * accept becomes the only accept type, and createIntent returns null, so any intent the app
     * starts is one it built itself. If the app first asks for a permission, the result is the
     * permission request, as the video test shows through its request code.
     */
    private IntentForResult choose(boolean multiple, String accept) {
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, new FileChooserParams() {
            public int getMode() {
                return multiple ? MODE_OPEN_MULTIPLE : MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[]{accept};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return null;
            }
        });
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void pickedImagesReachThePageAsCachedFilesWithTheirExtensions() throws Exception {
        // Granting the image permission up front lets the chooser start without a permission step.
        // The png mapping lets the app turn image/png into an extension. The ResolveInfo makes a
        // capture intent resolve, so a camera option can be offered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        IntentForResult chooser = choose(true, "image/*");
        // The chooser wraps the content intent as EXTRA_INTENT. The capture intent is the first
        // initial intent, and its output uri belongs to the app's file provider authority.
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", content.getType());
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.dravabex.shequ.v2.fileprovider", output.getAuthority());

        // This file sits in the app's own files dir and is passed as a file uri. Only 4 of the 5
        // picked items come back, which shows it is dropped.
        File own = new File(activity.getFilesDir(), "own.txt");
        Files.write(own.toPath(), "own bytes".getBytes());
        // The expected extensions follow the items in order. png comes from the declared mime. mov
        // comes from the display name "clip.MOV", lower-cased. webp comes from the path. mp4 comes
        // from the content, even though that item declares image/jpeg.
        ClipData picked = ClipData.newRawUri("", Uri.parse("content://picked/img/1?mime=image/png"));
        for (String uri : new String[]{"content://picked/doc/2?name=clip.MOV", "content://picked/files/pic.webp", "content://picked/v/4?mime=image/jpeg&ftyp=1", Uri.fromFile(own).toString()}) {
            picked.addItem(new ClipData.Item(Uri.parse(uri)));
        }
        Intent data = new Intent();
        data.setClipData(picked);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, data);
        // Copying into the cache finishes later than receiveResult, so the main looper is pumped
        // until the callback has fired.
        LoopbackSite.idleUntil(() -> !answers.isEmpty());
        assertEquals("the app's own files stay out", 4, answers.get(0).length);
        String[] extensions = new String[4];
        for (int i = 0; i < 4; i++) {
            File file = new File(answers.get(0)[i].getPath());
            assertEquals(new File(activity.getCacheDir(), "upload_cache"), file.getParentFile());
            // The greedy pattern removes everything up to the last dot, which leaves only the
            // extension.
            extensions[i] = file.getName().replaceAll(".*\\.", "");
        }
        assertArrayEquals(new String[]{"png", "mov", "webp", "mp4"}, extensions);
    }

    @Test
    public void videoChooserWaitsForThePermissionAndCancelOrNothingGivesNull() throws Exception {
        assertEquals(1002, choose(false, "video/mp4").requestCode);
        assertEquals(Manifest.permission.READ_MEDIA_VIDEO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        LoopbackSite.answerPermission(activity, 1002, Manifest.permission.READ_MEDIA_VIDEO, true);
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("video/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // A cancelled chooser answers the callback exactly once, with null.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        chooser = choose(false, "video/*");
        // RESULT_OK with an intent that carries neither data nor clip data also answers null, and
        // it shows a toast.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
        assertEquals("未获取到所选文件，请换一个相册或文件管理器重试", ShadowToast.getTextOfLatestToast());
    }
}
