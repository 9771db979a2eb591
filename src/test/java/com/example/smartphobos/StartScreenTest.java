package com.example.smartphobos;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    @Test
    public void launcherIntentOpensStartScreenWithVersion() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.smartphobos");
        StartActivity activity = (StartActivity) Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        assertEquals("v1.0", ((TextView) activity.findViewById(R.id.versionText)).getText().toString());
    }
}
