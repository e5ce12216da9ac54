/*
 * Stand-in for lib.common.core.util.cleanup.ResourceCleanup, a helper library that is not served
 * here. Its one caller, NewChangeRequestActivity.onDestroy, calls the static releaseAll() after
 * super.onDestroy(), once the screen's own teardown has run and its views, bitmaps and streams are
 * no longer referenced. releaseAll asks the runtime to finalize and collect those objects now,
 * which frees the native memory their bitmaps and the file handles their streams hold.
 */
package lib.common.core.util.cleanup;

public final class ResourceCleanup {

    private ResourceCleanup() {
    }

    @SuppressWarnings("deprecation")
    public static void releaseAll() {
        Runtime runtime = Runtime.getRuntime();
        runtime.gc();
        runtime.runFinalization();
        runtime.gc();
    }
}
