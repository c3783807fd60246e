package com.dalsavel.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DalsavelView extends GLSurfaceView {

    private String TAG = "DalsavelView";

    private DalsavelActivity dalsavelActivity;

    /**
     * Shared between the UI thread, which adds touch runnables, and the GL thread, which drains
     * them; every access locks on the queue itself.
     */
    private   Queue<Runnable> todos;
    /**
     * Touched only in onDrawFrame and in the runnables it runs, so only on the GL thread.
     */
    private boolean lockTouch;

    /**
     * Zero until setFixedSize is called; while either is zero, screenshots use the surface frame
     * size.
     */
    private int innerWidth, innerHeight;

    public DalsavelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRenderer(new DalsavelRenderer());
        requestFocus();
        setFocusableInTouchMode(true);

        //context is paused on change
        setPreserveEGLContextOnPause(true);

        todos = new LinkedList<Runnable>();
        onScreenshotCallback = null;

        frame = 0;
        lockTouch = false;
    }

    /**
     * Records the fixed buffer size, so takeScreenshot reads exactly that area.
     */
    public void setFixedSize(int width, int height) {
        getHolder().setFixedSize(width, height);
        innerWidth = width;
        innerHeight = height;
    }

    public void setDalsavelActivity( DalsavelActivity activity ) {
        dalsavelActivity = activity;
    }

    public void addTodo(Runnable runnable){
        synchronized (todos) {
            todos.add(runnable);
        }
    }
    /**
     * Moves everything into a new list under the lock, so runnables run outside it and anything
     * they add, such as re-queued touches, waits for the next call.
     */
    public List<Runnable> flushTodos() {
        synchronized (todos) {

            List<Runnable> result;
            if( todos.isEmpty() ){
                result = Collections.emptyList();
            }else {
                result = new ArrayList<Runnable>();
                while (!todos.isEmpty()) {
                    result.add(todos.poll());
                }
            }
            return result;
        }
    }

    public interface OnScreenshotCallback {
        void onScreenshot(Bitmap screenshot);
    }
    /**
     * One-shot: taken and cleared on the GL thread before a single screenshot, under the view's lock.
     */
    private OnScreenshotCallback onScreenshotCallback;
    /**
     * Locks on the view, matching the block in onDrawFrame; a second call before the next frame
     * replaces the first callback, which then never fires.
     */
    public synchronized void programScreenshot( OnScreenshotCallback callback ){
        onScreenshotCallback = callback;
    }


    private int frame;
    private class DalsavelRenderer implements GLSurfaceView.Renderer {
        /**
         * framerate counts frames in the current second, and each full second adds it to avgFPS.
         */
        public long time = 0;
        public long prevTime = 0;
        public short framerate = 0;
        public long fpsTime = 0;
        public long frameTime = 0;
        public float avgFPS = 0.0f;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // Forwards each surface size change to native code on the GL thread.
            dalsavelActivity.native_gl_resize(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            time = SystemClock.uptimeMillis();
            if (time - prevTime > 40) { // 25 = 40ms
                // missed a frame
            }
            prevTime = time;
            if (time >= frameTime + 1000) {
                frameTime = time;
                avgFPS += framerate;
                framerate = 0;
            }
            if (time >= fpsTime + 3000) {
                fpsTime = time;
                avgFPS /= 3;
                avgFPS = 0.f;
            }
            framerate++;

            // Reopens touch delivery before queued touches run, so a touch held back last frame
            // can now go through.
            lockTouch = false;

            // Queued touches reach native code before this frame's screenshot and render.
            List<Runnable> toDoNow = flushTodos();
            for (Runnable runnable : toDoNow ) {
                runnable.run();
            }
            OnScreenshotCallback screenshotCallback;
            // The callback is taken and cleared under the lock, so a request made after this point
            // is left for the next frame.
            synchronized (DalsavelView.this) {
                screenshotCallback = onScreenshotCallback;
                onScreenshotCallback = null;
            }
            if( screenshotCallback != null ) {
                Bitmap screenshot = takeScreenshot(gl);
                screenshotCallback.onScreenshot(screenshot);
            }

            gl.glLoadIdentity();
            dalsavelActivity.native_gl_render();
            frame++;
        }

        /**
         * Reads the RGBA pixels from GL and returns them as an RGB_565 bitmap, flipped upright and
         * with red and blue exchanged.
         */
        private Bitmap takeScreenshot(GL10 gl) {
            Rect surfaceFrame = getHolder().getSurfaceFrame();
            int w = surfaceFrame.width();
            int h = surfaceFrame.height();
            if( innerWidth != 0 && innerHeight != 0 ) {
                w = innerWidth;
                h = innerHeight;
            }

            // 4 bytes per RGBA pixel: a 720×1280 capture is 921,600 pixels, so 3,686,400 bytes.
            int screenshotSize = w * h;
            ByteBuffer bb = ByteBuffer.allocateDirect(screenshotSize * 4);
            bb.order(ByteOrder.nativeOrder());
            gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);
            int pixelsBuffer[] = new int[screenshotSize];
            bb.asIntBuffer().get(pixelsBuffer);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            // GL rows start at the bottom, so starting at the last row with a negative stride
            // flips the image: for w=4, h=3 the offset is 8, so bitmap row 0 takes pixels 8 to 11.
            bitmap.setPixels(pixelsBuffer, screenshotSize-w, -w, 0, 0, w, h);
            short sBuffer[] = new short[screenshotSize];
            ShortBuffer sb = ShortBuffer.wrap(sBuffer);
            bitmap.copyPixelsToBuffer(sb);

            //Making created bitmap (from OpenGL points) compatible with Android bitmap
            for (int i = 0; i < screenshotSize; ++i) {
                short v = sBuffer[i];
                // Exchanges the 5-bit fields at bits 11-15 and 0-4 and keeps the 6-bit middle
                // field: 0xF800 becomes 0x001F.
                sBuffer[i] = (short) (((v & 0x1f) << 11) | (v & 0x07e0) | ((v & 0xf800) >> 11));
            }
            // copyPixelsToBuffer left the position at the end; rewinding lets copyPixelsFromBuffer
            // start at the first pixel.
            sb.rewind();
            bitmap.copyPixelsFromBuffer(sb);
            return bitmap;
        }

    }

    private static class TouchEvent {
        public int id;
        public int action;
        public float x, y;
        public int minFrame;

        TouchEvent( int id, int action, float x, float y, int minFrame ){

            this.id = id;
            this.action = action;
            this.x = x;
            this.y = y;
            this.minFrame = minFrame;
        }
    };

    /**
     * Always consumes the event. Move events report every active pointer; other actions report
     * only the pointer at the action index.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        int action = ev.getActionMasked();
        final int actionIndex = ev.getActionIndex();
        int id = ev.getPointerId(actionIndex);

        if( action ==  MotionEvent.ACTION_MOVE ) {
            // Loop through all active pointers
            for (int i = 0; i < ev.getPointerCount(); ++i) {
                id = ev.getPointerId(i);
                updateTouch(id, action, ev.getX(i), ev.getY(i));
            }
        }else
        {
            // indexed pointer down / up
            if (action == MotionEvent.ACTION_POINTER_DOWN)
                action = MotionEvent.ACTION_DOWN;
            else if (action == MotionEvent.ACTION_POINTER_UP)
                action = MotionEvent.ACTION_UP;
            // ACTION_POINTER_DOWN and ACTION_POINTER_UP were folded into ACTION_DOWN and ACTION_UP
            // above. Native code then sees extra fingers the same way as the first one.
            updateTouch(id, action, ev.getX(actionIndex), ev.getY(actionIndex));
        }
        return true;
    }

    /**
     * Captures the values for the GL thread. If a down or up was already delivered this frame, the
     * runnable queues a fresh copy of itself for the next frame instead of calling native code.
     */
    private void updateTouch( final int id, final int action, final float x, final float y  ){
        addTodo(new Runnable() {
            @Override
            public void run() {
                if( lockTouch ) {
                    updateTouch(id, action, x, y);
                }else {
                    // Coordinates are scaled, then truncated: x = 100.7 with touchScale 0.5 gives
                    // 50.
                    float touchScale = dalsavelActivity.touchScale;
                    dalsavelActivity.native_update_touch(id, action, (int) (x * touchScale), (int) (y * touchScale));
                    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) // UITouchPhaseBegan / UITouchPhaseEnded
                        lockTouch = true;
                }
            }
        });
    }
}
