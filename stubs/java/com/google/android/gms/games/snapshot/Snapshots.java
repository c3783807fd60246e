/*
 * Stand-in for Google Play Games services' saved games. It keeps the saves in memory, one cloud
 * per application, so that clients built on the same application play devices of one player.
 * A commit from a snapshot opened before another client's commit becomes a pending conflict,
 * which the next open reports until it is resolved.
 */
package com.google.android.gms.games.snapshot;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class Snapshots {

    public static final class OpenSnapshotResult {
        private final Status status;
        private final Snapshot snapshot;
        private final String conflictId;
        private final Snapshot conflictingSnapshot;

        OpenSnapshotResult(Status status, Snapshot snapshot, String conflictId, Snapshot conflictingSnapshot) {
            this.status = status;
            this.snapshot = snapshot;
            this.conflictId = conflictId;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public Status getStatus() {
            return status;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }

    public static final class CommitSnapshotResult {
        private final Status status;

        CommitSnapshotResult(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }

    /** One save in the cloud: its bytes, how often it was committed, and a pending conflict. */
    private static final class Save {
        byte[] bytes = new byte[0];
        int version;
        String conflictId;
        byte[] conflictingBytes;
    }

    private final Map<Context, Map<String, Save>> clouds = new WeakHashMap<Context, Map<String, Save>>();
    private int conflictCount;

    private Map<String, Save> cloud(GoogleApiClient client) {
        Map<String, Save> cloud = clouds.get(client.getApplication());
        if (cloud == null) {
            cloud = new HashMap<String, Save>();
            clouds.put(client.getApplication(), cloud);
        }
        return cloud;
    }

    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound) {
        if (!client.isConnected()) {
            return failedOpen(Status.NOT_CONNECTED);
        }
        Map<String, Save> cloud = cloud(client);
        Save save = cloud.get(name);
        if (save == null) {
            if (!createIfNotFound) {
                return failedOpen(Status.NOT_FOUND);
            }
            save = new Save();
            cloud.put(name, save);
        }
        Snapshot current = new Snapshot(name, save.version, save.bytes);
        if (save.conflictId != null) {
            Snapshot conflicting = new Snapshot(name, save.version, save.conflictingBytes);
            return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(
                    new Status(Status.CONFLICT), current, save.conflictId, conflicting));
        }
        return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(
                new Status(Status.SUCCESS), current, null, null));
    }

    /**
     * metadataChange is never read in this stub, unlike Play Games, which applies the change, such
     * as its description, to the saved game's metadata.
     */
    public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
                                                                           SnapshotMetadataChange metadataChange) {
        if (snapshot.closed) {
            return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult(new Status(Status.ALREADY_CLOSED)));
        }
        snapshot.closed = true;
        Save save = cloud(client).get(snapshot.name);
        byte[] bytes = snapshot.getSnapshotContents().bytes;
        if (save.version == snapshot.version) {
            save.bytes = bytes;
            save.version++;
        } else {
            save.conflictId = "conflict-" + (++conflictCount);
            save.conflictingBytes = bytes;
        }
        return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult(new Status(Status.SUCCESS)));
    }

    public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId,
                                                                          Snapshot snapshot) {
        Save save = cloud(client).get(snapshot.name);
        if (save == null || !conflictId.equals(save.conflictId)) {
            return failedOpen(Status.CONFLICT_MISSING);
        }
        save.bytes = snapshot.getSnapshotContents().bytes;
        save.version++;
        save.conflictId = null;
        save.conflictingBytes = null;
        return open(client, snapshot.name, false);
    }

    private static PendingResult<OpenSnapshotResult> failedOpen(int statusCode) {
        return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(new Status(statusCode), null, null, null));
    }
}
