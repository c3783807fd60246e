package com.dalsavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** The start, and the view's frames, touch, work queue and screenshots. */
@RunWith(RobolectricTestRunner.class)
public class DalsavelViewTest {

    private DalsavelActivity activity;
    private DalsavelView view;
    private GLSurfaceView.Renderer renderer;
    /** What the GL stand-in gives glReadPixels: RGBA bytes, bottom row first. */
    private byte[] glPixels = new byte[0];
    /**
     * Every GL call does nothing and returns null except glReadPixels, which copies glPixels into
     * its output buffer, the seventh argument; duplicate() leaves that buffer's position unchanged
     * for the view reading it.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
            (proxy, method, args) -> {
                if (method.getName().equals("glReadPixels")) {
                    ((ByteBuffer) args[6]).duplicate().put(glPixels);
                }
                return null;
            });

    @Before
    public void startLauncherActivity() throws Exception {
        // Runs AsyncTask work inline, so the idle below also completes the startup cloud sync.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Starts whichever activity the manifest launches, failing fast if it is not a
        // DalsavelActivity, so the real entry point is tested.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dalsavel.android");
        Class<? extends DalsavelActivity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(DalsavelActivity.class);
        activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The view is the first child of the content frame, which holds the activity's content
        // view.
        view = (DalsavelView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // mRenderer is GLSurfaceView's own renderer field; tests call it on the test thread
        // instead of a GL thread.
        renderer = ReflectionHelpers.getField(view, "mRenderer");
    }

    static List<String> logOf(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    static List<String> engineCalls() {
        return logOf("DalsavelEngine");
    }

    /**
     * Skips the first count calls; tests pass 1 to drop the merge made by the startup sync.
     */
    private List<String> engineCallsAfter(int count) {
        List<String> calls = engineCalls();
        return calls.subList(count, calls.size());
    }

    @Test
    public void startShowsViewOfActivityAndStartsFirstCloudSync() {
        assertSame(activity, ReflectionHelpers.getField(view, "dalsavelActivity"));
        // Startup makes exactly one engine call, a merge with empty cloud text, and the save
        // reaches a successful commit.
        assertEquals(Arrays.asList("native_merge_save_conflict "), engineCalls());
        assertTrue(logOf("DalsavelSave").contains("Save commit successful"));
    }

    @Test
    public void frameResizesThenRunsQueuedWorkBeforeRender() {
        renderer.onSurfaceChanged(gl, 800, 480);
        int[] callsWhenRun = {-1};
        view.addTodo(() -> callsWhenRun[0] = engineCalls().size());
        renderer.onDrawFrame(gl);

        List<String> calls = engineCallsAfter(1);
        assertEquals(Arrays.asList("native_gl_resize 800 480", "native_gl_render"), calls);
        assertEquals(2, callsWhenRun[0]);
    }

    /**
     * Builds one pointer per x,y pair, with ids 0, 1, … in order; the other arguments give no meta
     * state, buttons, flags or source and a precision of 1.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchReachesEngineScaledWithOneDownOrUpPerFrame() {
        // A scale of 0.5 halves and truncates each coordinate: 100.7 gives 50 and 201.5 gives 100,
        // not 101.
        activity.touchScale = 0.5f;
        // Puts pointer index 1 into the action bits for the second finger's down and up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100.7f, 50.3f));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 100.7f, 50.3f, 201.5f, 81.9f));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 110.9f, 60.1f, 210.2f, 90.8f));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 110.9f, 60.1f, 210.2f, 90.8f));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 110.9f, 60.1f));
        for (int frame = 0; frame < 4; frame++) {
            renderer.onDrawFrame(gl);
        }

        // Each entry reads pointer id, kind (0 down, 1 up, 2 move) and scaled x and y. The second
        // down waits for frame two; the move, queued before both ups, goes out in frame three with
        // the second up, and the first pointer's up waits for frame four.
        assertEquals(Arrays.asList(
                "native_update_touch 0 0 50 25", "native_gl_render",
                "native_update_touch 1 0 100 40", "native_gl_render",
                "native_update_touch 0 2 55 30", "native_update_touch 1 2 105 45",
                "native_update_touch 1 1 105 45", "native_gl_render",
                "native_update_touch 0 1 55 30", "native_gl_render"), engineCallsAfter(1));
    }

    @Test
    public void todoThatQueuesItselfAgainRunsOnNextFrame() {
        int[] runs = {0};
        view.addTodo(new Runnable() {
            @Override
            public void run() {
                if (++runs[0] == 1) {
                    view.addTodo(this);
                }
            }
        });
        renderer.onDrawFrame(gl);
        assertEquals(1, runs[0]);
        renderer.onDrawFrame(gl);
        assertEquals(2, runs[0]);
    }

    /** Robolectric's surface holder has no frame: give it one of the surface's size. */
    private void surfaceSize(int width, int height) {
        // Code asking the holder for its frame then gets width by height.
        ReflectionHelpers.setField(Shadow.extract(view), "fakeSurfaceHolder", new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, width, height);
            }
        });
    }

    /**
     * Draws two frames after one request, and exactly one bitmap must arrive, so a request is
     * served once, not on every frame.
     */
    private Bitmap screenshotOnNextFrames() {
        List<Bitmap> screenshots = new ArrayList<Bitmap>();
        view.programScreenshot(screenshots::add);
        renderer.onDrawFrame(gl);
        renderer.onDrawFrame(gl);
        assertEquals(1, screenshots.size());
        return screenshots.get(0);
    }

    @Test
    public void screenshotOnceUprightWithRedAndBlueInPlace() {
        surfaceSize(3, 2);
        // glPixels gives the bottom row first, as glReadPixels does: the bitmap's top row must
        // match glPixels' second row and its bottom row the first, with red and blue kept in their
        // own channels of the ARGB ints.
        glPixels = new byte[]{
                (byte) 255, 0, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 0, 0, (byte) 255, (byte) 255,
                0, 0, (byte) 255, (byte) 255, 0, 0, 0, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255};
        Bitmap screenshot = screenshotOnNextFrames();

        int[] pixels = new int[6];
        screenshot.getPixels(pixels, 0, 3, 0, 0, 3, 2);
        assertEquals(Arrays.toString(new int[]{
                0xFF0000FF, 0xFF000000, 0xFFFFFFFF,
                0xFFFF0000, 0xFF00FF00, 0xFF0000FF}), Arrays.toString(pixels));
    }

    @Test
    public void screenshotComesAtFixedSize() {
        surfaceSize(800, 480);
        // The fixed size, not the 800 by 480 surface frame, sets the bitmap's size; glPixels stays
        // empty, so nothing is copied into the read buffer.
        view.setFixedSize(3, 2);
        Bitmap screenshot = screenshotOnNextFrames();
        assertEquals(3, screenshot.getWidth());
        assertEquals(2, screenshot.getHeight());
    }

    @Test
    public void screenshotProgrammedWhileOneIsDeliveredComesNextFrame() {
        surfaceSize(1, 1);
        List<Bitmap> screenshots = new ArrayList<Bitmap>();
        // The first delivery programs a second request, which is served on frame two, so after two
        // frames exactly one bitmap has reached the list.
        view.programScreenshot(first -> view.programScreenshot(screenshots::add));
        renderer.onDrawFrame(gl);
        renderer.onDrawFrame(gl);
        assertEquals(1, screenshots.size());
    }
}
