/*
 * Stand-in for the phone's answer to PackageManager.hasSystemFeature(name, version), which
 * Robolectric 4.18.1 always answers with false. Like the phone, it answers from the features the
 * device has (given with ShadowPackageManager.addSystemAvailableFeature): true for a feature of
 * that name at that version or above. Enabled with @Config(shadows = ...).
 */
package com.alletix.game.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.FeatureInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowFeaturePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    protected boolean hasSystemFeature(String name, int version) {
        // Robolectric gives null when the device has no features at all.
        FeatureInfo[] features = getSystemAvailableFeatures();
        for (int i = 0; features != null && i < features.length; i++) {
            if (name.equals(features[i].name) && features[i].version >= version) {
                return true;
            }
        }
        return false;
    }
}
