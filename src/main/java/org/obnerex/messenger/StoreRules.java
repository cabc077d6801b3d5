/*
 * Checks on the installer package name and on Play update availability. installer reports "play"
 * or "other", and offered accepts an available update or one already in progress.
 */
package org.obnerex.messenger;

import com.google.android.play.core.install.model.UpdateAvailability;

final class StoreRules {

    static final String PLAY = "com.android.vending";

    private StoreRules() {}

    static boolean fromPlay(String installer) {
        return PLAY.equals(installer);
    }

    static String installer(String installer) {
        return fromPlay(installer) ? "play" : "other";
    }

    static boolean offered(int availability) {
        return availability == UpdateAvailability.UPDATE_AVAILABLE || availability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS;
    }
}
