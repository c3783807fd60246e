/*
 * Keeps a local save file in step with a Play Games saved-game snapshot of a fixed name. Each
 * connection of the API client, or each call to uploadCloudSave, leads to doCloudSave. It opens
 * the snapshot on a background task. processSnapshotOpenResult then hands cloud contents to the
 * activity's native merge on conflicts and on the first load, and overwrites the snapshot with the
 * local file read by loadSave. The flags isLoading and pendingUpload turn upload requests made
 * during a run into a single rerun. hasRemoveAds reads the same local file with no cloud access.
 */
package com.dalsavel.android;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages saving and loading to Google Cloud
 * On top of this we then store a json blob
 */
public class DalsavelSave {

    private static final String TAG = "DalsavelSave";

    /**
     * Bounds the recursion in processSnapshotOpenResult: results at retry counts 0 to 2 are
     * resolved and processed again, while at 3 the resolve still happens but only an error is
     * logged.
     */
    private static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;

    // Client used to interact with Google APIs.
    private final GoogleApiClient mGoogleApiClient;
    // Name of the file in the cloud
    private final String mSaveName;
    private final DalsavelActivity mActivity;
    /**
     * Cleared after the first successful open, so the cloud copy is fed to the native merge on a
     * plain open only once per instance.
     */
    private boolean isFirstLoad;
    /**
     * Starts true, so uploads requested before the first connection are deferred to the run that
     * onConnected starts.
     */
    private boolean isLoading;
    /**
     * Set when an upload is requested during a run; onPostExecute then starts one more run, so
     * several such requests collapse into one.
     */
    private boolean pendingUpload;
    public DalsavelSave( DalsavelActivity dalsavelActivity,
                      final String saveName,
                      GoogleApiClient googleApiClient) {

        mActivity = dalsavelActivity;
        mGoogleApiClient = googleApiClient;
        mSaveName = saveName;
        isFirstLoad = true;
        pendingUpload = false;

        isLoading = true;
        Log.i(TAG,"registerConnectionCallbacks");
        mGoogleApiClient.registerConnectionCallbacks( new GoogleApiClient.ConnectionCallbacks(){

            @Override
            public void onConnected(Bundle bundle) {
                Log.i(TAG,"onConnected");
                // Calls doCloudSave directly rather than through uploadCloudSave, so the isLoading
                // check is not applied here.
                doCloudSave();
            }

            @Override
            public void onConnectionSuspended(int i) {

            }
        });
    }

    /**
     * Returns the snapshot bytes as a string in the platform default charset, or an empty string
     * when the contents are null, empty or unreadable.
     */
    private static String extractString( Snapshot snapshot ) {
        String szFileContents = "";

        try {
            byte[] saveGameData = snapshot.getSnapshotContents().readFully();
            if(saveGameData != null && saveGameData.length != 0) {
                Log.i(TAG,"Save of size " + new String(saveGameData).length());
                szFileContents = new String(saveGameData);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return szFileContents;
    }

    /**
     * Runs on the background thread, because every Games call here blocks with await. On a
     * conflict, both versions are merged natively and the conflict is resolved with the opened
     * snapshot, then the result is processed again. On success, the local file is written into the
     * snapshot and committed.
     */
    private void processSnapshotOpenResult(Snapshots.OpenSnapshotResult result, int retryCount){

        if (result.getConflictId() != null ) {// if there is a conflict  - by providing a conflict_id, and a snapshot
            // The open snapshot was a conflict rather than a success.
            // Resolve the conflict and try again, within some maximum number of tries.
            Log.w(TAG,"Snapshot conflict found");

            // Conflicting versions of the same file to merge
            Snapshot snapshot = result.getSnapshot();
            Snapshot conflictSnapshot = result.getConflictingSnapshot();
            String snapshotContents = extractString(snapshot);
            String conflictContents = extractString(conflictSnapshot);
            mActivity.native_merge_save_conflict(snapshotContents);
            mActivity.native_merge_save_conflict(conflictContents);

            // Resolving can itself return another conflict, which is why the new result goes
            // through this method again.
            result = Games.Snapshots.resolveConflict(
                    mGoogleApiClient,
                    result.getConflictId(),
                    snapshot)
                    .await();
            if(retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES){
                processSnapshotOpenResult(result, retryCount + 1);
            }else {
                Log.e(TAG, "Could not resolve snapshot conflicts");
            }
        }
        else if (result.getStatus().isSuccess()){
            // Open snapshot successful
            Snapshot snapshot = result.getSnapshot();

            // Only the first successful open merges the existing cloud save; later opens overwrite
            // it with local data without reading it.
            if( isFirstLoad )
            {
                Log.w(TAG,"Load initial save");
                mActivity.native_merge_save_conflict(extractString(snapshot));
                isFirstLoad = false;
            }

            String szFileContents = loadSave();

            // Write data to the snapshot snapshot
            snapshot.getSnapshotContents().writeBytes(szFileContents.getBytes());
            // Create the change operation
            SnapshotMetadataChange metadataChange =
                    new SnapshotMetadataChange.Builder()
                            .setDescription("Modified data at: " + Calendar.getInstance().getTime())
                            .build();

            PendingResult<Snapshots.CommitSnapshotResult> commitRequest =
                    Games.Snapshots.commitAndClose(
                            mGoogleApiClient,
                            snapshot,
                            metadataChange);

            // Blocks until the commit finishes; the outcome is only logged and a failed commit is
            // not retried.
            Snapshots.CommitSnapshotResult commitResult = commitRequest.await();
            if (commitResult.getStatus().isSuccess()) {
                // succesfully saved
                Log.i(TAG,"Save commit successful");
            } else {
                Log.e(TAG,"Error while committing: " + commitResult.getStatus().getStatusCode());
            }

        }else{
            Log.e(TAG,"Error while loading: " + result.getStatus().getStatusCode());
        }
    }

    /**
     * While a run is active the request is only recorded; otherwise a run starts at once.
     */
    public void uploadCloudSave(){
        if( isLoading == true )
            pendingUpload = true;
        else
            doCloudSave();
    }
    /**
     * Opens the cloud snapshot in the background, merges it and writes the local save into it.
     */
    private void doCloudSave(){

        // pendingUpload is cleared before the task starts, so requests arriving during this run
        // schedule exactly one follow-up.
        isLoading = true;
        pendingUpload = false;
        Log.i(TAG,"uploadCloudSave");

        AsyncTask<Void, Void, Void> saveToCloudTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // When the client is not connected the task ends without work, yet onPostExecute
                // still clears isLoading.
                try {
                    // Open the saved game using its name.
                    if(!mGoogleApiClient.isConnected())
                        return null;

                    // The third argument creates the snapshot under mSaveName if it does not exist
                    // yet.
                    Snapshots.OpenSnapshotResult result = Games.Snapshots.open(
                            mGoogleApiClient,
                            mSaveName,
                            true).await();

                    processSnapshotOpenResult(result, 0);

                } catch (Exception e) {
                    Log.e(TAG,"Error saving game", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread after the background work, including after early returns
                // and caught exceptions.
                isLoading = false;
                if( pendingUpload )
                    uploadCloudSave(); //restart
            }
        };
        saveToCloudTask.execute();
    }

    /**
     * Reads save.txt from the app's files directory into a string; a missing file has length 0 and
     * fails to open, giving an empty string.
     */
    public String loadSave() {
        String fileLoaded = "";

        String filename = "save.txt";
        File file = new File(mActivity.getFilesDir().getAbsolutePath(), filename);

        FileInputStream inputStream = null;
        byte[] bytes = new byte[(int) file.length()]; //explode here for very large files
        try {
            inputStream = new FileInputStream(file);
            inputStream.read(bytes);
            fileLoaded = new String(bytes);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fileLoaded;
    }


    /**
     * Load render options (remove ads)
     */
    static public boolean hasRemoveAds(Context context ){
        // Parses save.txt as one JSON object and returns its removedAds flag; a missing or
        // unreadable file, invalid JSON or an absent key all give false.
        boolean removedAds = false;
        String filename = "save.txt";
        File file = new File(context.getFilesDir().getAbsolutePath(), filename);

        StringBuilder text = new StringBuilder();
        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null)
            {
                text.append(line);
                text.append('\n');
            }
            JSONObject json = new JSONObject( text.toString() );
            Log.i(TAG,"hasRemovedAds: " + json.optBoolean("removedAds",false ));
            removedAds = json.optBoolean("removedAds",false);
        }
        catch (IOException e)
        {
            // missing or unreadable save: no ads removed
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The catch-all also absorbs br being null when the file could not be opened.
            try {
                br.close();
            }catch (Exception e) {
            }
        }
        return removedAds;
    }

}
