/*
 * Stand-in for Google Play Games services' Snapshot: a save opened by name, which remembers the
 * cloud version it was opened at.
 */
package com.google.android.gms.games.snapshot;

public final class Snapshot {

    final String name;
    final int version;
    boolean closed;
    private final SnapshotContents contents;

    Snapshot(String name, int version, byte[] bytes) {
        this.name = name;
        this.version = version;
        this.contents = new SnapshotContents(bytes);
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
