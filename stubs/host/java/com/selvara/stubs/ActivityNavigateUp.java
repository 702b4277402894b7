/*
 * Stand-in for Android's part of Activity.navigateUpTo, which Robolectric leaves to a system
 * service it does not have: as on a device, the parent activity is brought up (cleared to the top
 * of the task) and this activity finishes. Registered for every run in robolectric.properties.
 */
package com.selvara.stubs;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class ActivityNavigateUp extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    protected boolean navigateUpTo(Intent upIntent) {
        this.activity.startActivity(new Intent(upIntent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        this.activity.finish();
        // Always true; Android returns false when upIntent's activity isn't already in the task.
        return true;
    }
}
