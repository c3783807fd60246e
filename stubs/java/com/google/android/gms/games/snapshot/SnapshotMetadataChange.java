/*
 * Stand-in for Google Play Games services' SnapshotMetadataChange: the description a commit
 * gives its save.
 */
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {

    private final String description;

    private SnapshotMetadataChange(String description) {
        this.description = description;
    }

    public static final class Builder {
        private String description;

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(description);
        }
    }
}
