/*
 * Static helpers that each make one Android platform call: creating an audio track builder,
 * building touch delegate info from a map, and setting an editor's accepted content MIME types.
 */
package androidx.tracing;

import android.media.AudioTrack;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Map;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static AudioTrack.Builder m() {
        return new AudioTrack.Builder();
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        // Replaces any earlier array rather than merging with it; a null editorInfo throws
        // NullPointerException.
        editorInfo.contentMimeTypes = contentMimeTypes;
    }
}
