package com.dalsavel.android;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Starts the game: shows the GL view in front of the native engine and keeps the Play Games
 * client that the cloud save runs on.
 */
public class DalsavelActivity extends Activity {

    static {
        System.loadLibrary("dalsavel");
    }

    // Name of the save in the cloud
    private static final String SAVE_NAME = "dalsavel";

    /**
     * Touch coordinates are multiplied by this before they reach native code. 1 leaves them
     * unscaled.
     */
    public float touchScale = 1.0f;

    private DalsavelView dalsavelView;
    private GoogleApiClient mGoogleApiClient;
    private DalsavelSave dalsavelSave;

    public native void native_gl_resize(int width, int height);
    public native void native_gl_render();
    public native void native_update_touch(int id, int action, int x, int y);
    public native void native_merge_save_conflict(String save);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dalsavelView = new DalsavelView(this, null);
        dalsavelView.setDalsavelActivity(this);
        setContentView(dalsavelView);

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Games.API)
                .build();
        dalsavelSave = new DalsavelSave(this, SAVE_NAME, mGoogleApiClient);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        dalsavelView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        dalsavelView.onPause();
    }
}
