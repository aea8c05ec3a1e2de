package com.gardevex.app.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;

import com.gardevex.Application;
import com.gardevex.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherStartsHomeWithToolbarDrawerAndMatches() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.gardevex.app");
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();

        assertTrue(home.getApplication() instanceof Application);
        assertNotNull(home.<Toolbar>findViewById(R.id.toolbar));
        assertNotNull(home.<DrawerLayout>findViewById(R.id.drawer_layout));
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MatchesFragment);
    }
}
