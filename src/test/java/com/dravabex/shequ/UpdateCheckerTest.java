/*
 * Checks the update dialog from UpdateChecker. It is shown after the winning route's version file
 * is read at launch, or by direct calls to checkFromVersionJson and checkAsync. newProcess clears
 * UpdateChecker's static shown flag by reflection before each test and each case, because the
 * prompt appears at most once per process. awaitDialog waits on Robolectric's count of shown
 * dialogs, which grows through a test, and download presses the positive button and returns the
 * link inside the chooser that was started.
 */
package com.dravabex.shequ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 8: the update prompt after a route wins, and for a version URL. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    private LoopbackSite site;
    private MainActivity activity;

    /** The prompt shows once per process, and Robolectric keeps the app's statics between tests. */
    private static void newProcess() throws Exception {
        // The field is found by name, so renaming it in UpdateChecker breaks these tests.
        Field shown = UpdateChecker.class.getDeclaredField("dialogShownThisSession");
        shown.setAccessible(true);
        shown.setBoolean(null, false);
    }

    @Before
    public void startSite() throws Exception {
        newProcess();
        site = new LoopbackSite();
        LoopbackSite.cacheRoutes(site.base);
    }

    @After
    public void stopSite() {
        site.server.stop(0);
    }

    private AlertDialog awaitDialog(int shown) throws InterruptedException {
        // shown is the running total for the test, so the i-th dialog is awaited as count i.
        LoopbackSite.idleUntil(() -> ShadowDialog.getShownDialogs().size() == shown);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses "立即下载" and gives the link that the browser chooser was started for. */
    private String download(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The button starts ACTION_CHOOSER wrapping a view intent. That intent's data string is
        // the link.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString();
    }

    @Test
    public void aNewerVersionOnTheWinningRouteIsOfferedOncePerProcess() throws Exception {
        // downloadPath is relative. The expected link is the winning route's base plus that path.
        site.versionJson = "{\"versionCode\":10,\"versionName\":\"2.1.0\",\"downloadPath\":\"/pkg/app.apk\"}";
        activity = LoopbackSite.launch().get();
        AlertDialog dialog = awaitDialog(1);
        assertEquals("发现新版本 2.1.0", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("修复已知问题并优化使用体验，建议立即更新。", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(shadowOf(dialog).isCancelable());
        assertEquals("暂不更新", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(site.base + "/pkg/app.apk", download(dialog));

        // The flag is still set after the first dialog, so the same JSON shows nothing more.
        UpdateChecker.checkFromVersionJson(activity, site.base, new JSONObject(site.versionJson));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theDownloadLinkFollowsItsOrderAndAForcedUpdateCannotBeDismissed() throws Exception {
        activity = LoopbackSite.launch().get();
        // The test expects three outcomes. A forced update with a market link falls back to base
        // plus "/down". A link on route2.example keeps its path and query but moves onto the
        // current base. A link on cdn.example is used as it is.
        String[][] cases = {
                {"{\"versionCode\":11,\"force\":true,\"title\":\"必须更新\",\"downloadUrl\":\"market://details\"}", site.base + "/down"},
                {"{\"versionCode\":11,\"downloadUrl\":\"https://route2.example/d/app.apk?v=2\"}", site.base + "/d/app.apk?v=2"},
                {"{\"versionCode\":11,\"downloadUrl\":\"https://cdn.example/app.apk\"}", "https://cdn.example/app.apk"}};
        for (int i = 0; i < cases.length; i++) {
            newProcess();
            UpdateChecker.checkFromVersionJson(activity, site.base, new JSONObject(cases[i][0]));
            assertEquals(cases[i][1], download(awaitDialog(i + 1)));
        }
        // Dialogs are kept in order, so index 0 is the forced case. It takes its title from
        // "title", cannot be cancelled and hides its negative button.
        AlertDialog forced = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("必须更新", ((TextView) forced.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertFalse(shadowOf(forced).isCancelable());
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void aVersionUrlIsCheckedAndWithoutABrowserTheLinkIsShown() throws Exception {
        activity = LoopbackSite.launch().get();
        WebView webView = activity.findViewById(R.id.webView);
        LoopbackSite.idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        // changelog replaces the default message text.
        site.versionJson = "{\"versionCode\":12,\"changelog\":\"新功能\",\"downloadUrl\":\"https://cdn.example/app.apk\"}";
        // The server ignores the query and serves versionJson, so this checks that checkAsync
        // fetches and parses the given URL.
        UpdateChecker.checkAsync(activity, site.base + "/app_version.json?channel=a");
        AlertDialog dialog = awaitDialog(1);
        assertEquals("新功能", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Once starting an activity that resolves nowhere throws, the toast shows the link so it
        // can be visited by hand.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未找到可用浏览器，请手动访问：https://cdn.example/app.apk", ShadowToast.getTextOfLatestToast());
    }
}
