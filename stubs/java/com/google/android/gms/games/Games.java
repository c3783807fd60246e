/*
 * Stand-in for Google Play Games services' Games: the API to build a client with, and the saved
 * games reached through it.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.games.snapshot.Snapshots;

public final class Games {

    public static final Api API = new Api();

    public static final Snapshots Snapshots = new Snapshots();

    private Games() {
    }
}
