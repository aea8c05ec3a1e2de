/*
 * Launches the app from its launcher intent under Robolectric, against the running HTTPS server,
 * and checks the home screen end to end. The drawer switches between the matches web page and the
 * hot-or-not pager. The web views must load with the device id header and handle links and SSL
 * errors. Profiles must page in, with more fetched near the end, and an ad screen must start and
 * close. Helpers select drawer items synchronously, finish drawer slides on the paused looper and
 * call a WebViewClient by hand.
 */
package com.gardevex.app.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevex.Application;
import com.gardevex.app.App;
import com.gardevex.app.R;
import com.gardevex.app.TestServer;
import com.gardevex.app.ui.screens.pager.InfoFragment;
import com.gardevex.app.ui.screens.pager.PagerFragment;

import io.reactivex.plugins.RxJavaPlugins;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private HomeActivity home;

    @Before
    public void startHome() throws Exception {
        TestServer.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.gardevex.app");
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start, post-create, resume and visible, so the first fragment is
        // already in place.
        home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
    }

    @Test
    public void launcherStartsHomeWithToolbarDrawerAndMatches() {
        assertTrue(home.getApplication() instanceof Application);
        assertNotNull(home.<Toolbar>findViewById(R.id.toolbar));
        assertNotNull(home.<DrawerLayout>findViewById(R.id.drawer_layout));
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MatchesFragment);
    }

    @Test
    public void drawerSwitchesScreensAndClosesOnBack() throws Exception {
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        assertNotNull(home.getSupportActionBar());
        // The title is expected to be empty, not the app's label.
        assertEquals("", toolbar.getTitle().toString());

        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Opening without animation is instant; closing after a selection still slides, hence
        // settle.
        drawer.openDrawer(GravityCompat.START, false);
        select(R.id.nav_hot_or_not);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("pager") instanceof PagerFragment);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        select(R.id.nav_macthes);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("matches") instanceof MatchesFragment);

        drawer.openDrawer(GravityCompat.START, false);
        // Back with the drawer open must close it, not finish the activity.
        home.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(home.isFinishing());
    }

    @Test
    public void matchesLoadsTheLanderWithTheAdvertisingIdThenRegistersTheInstall() throws Exception {
        WebView view = home.findViewById(R.id.wvMain);
        ShadowWebView webView = shadowOf(view);
        // The page loads asynchronously, after the advertising id is known, so the test polls for
        // it.
        TestServer.idleUntil(() -> webView.getLastLoadedUrl() != null);
        String id = App.getRepository().requestAdvertisingId();
        assertFalse(id.isEmpty());
        assertEquals("https://app-domain.example/landinga", webView.getLastLoadedUrl());
        assertEquals(id, webView.getLastAdditionalHttpHeaders().get("X-Device-ID"));

        followLinkAndFailSsl(view, id);

        // No referrer was registered, so the install for this id must arrive with an empty referer
        // as its last field.
        TestServer.awaitLine("install {deviceid=" + id + ",", "referer=}");
    }

    @Test
    public void leavingMatchesBeforeTheIdArrivesDoesNotCrash() {
        // AsyncTasks now queue on a paused executor, so background work started by the matches
        // screen only runs at runAll, after the screen is gone.
        PausedExecutorService lookups = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        select(R.id.nav_macthes);
        select(R.id.nav_hot_or_not);
        // Running that work and its main-thread results must not crash against the replaced
        // fragment.
        lookups.runAll();
        shadowOf(home.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PagerFragment);
    }

    @Test
    public void hotOrNotPagesProfilesAndFetchesMoreNearTheEnd() throws Exception {
        select(R.id.nav_hot_or_not);
        View progress = home.findViewById(R.id.progress);
        ViewPager pager = home.findViewById(R.id.pager);
        assertEquals(View.VISIBLE, progress.getVisibility());
        TestServer.idleUntil(() -> progress.getVisibility() == View.GONE);
        assertEquals(4, pager.getAdapter().getCount());

        home.findViewById(R.id.btnLike).performClick();
        // Reaching position 2 with 4 loaded must start the next fetch and show progress; position
        // 1 must not.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, progress.getVisibility());

        home.findViewById(R.id.btnDislike).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // A tap before that page arrives asks for no second copy of it.
        AtomicInteger fetches = new AtomicInteger();
        // Counts each use of RxJava's io scheduler during the tap; a new request would add one, so
        // zero means none was made.
        RxJavaPlugins.setIoSchedulerHandler(io -> {
            fetches.incrementAndGet();
            return io;
        });
        home.findViewById(R.id.btnLike).performClick();
        // Reset before waiting so the counting handler does not outlive this tap.
        RxJavaPlugins.reset();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(0, fetches.get());
        TestServer.idleUntil(() -> progress.getVisibility() == View.GONE);
        // The second fetch asked from offset 4, past the server's 4 profiles.
        assertEquals(4, pager.getAdapter().getCount());
    }

    @Test
    public void profilePageShowsInfoAboutAndPhoto() throws Exception {
        select(R.id.nav_hot_or_not);
        Fragment pagerFragment = home.getSupportFragmentManager().findFragmentByTag("pager");
        // InfoFragments are children of the pager fragment and exist only once a page has arrived
        // and the ViewPager has built its pages.
        TestServer.idleUntil(() -> !pagerFragment.getChildFragmentManager().getFragments().isEmpty());
        Fragment first = pagerFragment.getChildFragmentManager().getFragments().get(0);
        assertTrue(first instanceof InfoFragment);
        View page = first.getView();

        assertEquals("Anna, 24, Kyiv", ((TextView) page.findViewById(R.id.tvShortInfo)).getText().toString());
        assertEquals("Loves hiking and old films.", ((TextView) page.findViewById(R.id.tvAbout)).getText().toString());
        ImageView avatar = page.findViewById(R.id.ivAvatar);
        // The photo arrives after a background download; width 32 identifies the served image.
        TestServer.idleUntil(() -> avatar.getDrawable() instanceof BitmapDrawable);
        assertEquals(32, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void homeStartsTheAdScreenWhichLoadsJoinAndCloses() throws Exception {
        // Robolectric records the intent home starts instead of starting it, so the test builds
        // AdActivity from that intent.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), started.getComponent().getClassName());
        AdActivity ad = Robolectric.buildActivity(AdActivity.class, started).setup().get();
        WebView view = ad.findViewById(R.id.wvMain);
        assertEquals("https://app-domain.example/join", shadowOf(view).getLastLoadedUrl());

        followLinkAndFailSsl(view, App.getRepository().requestAdvertisingId());

        ad.findViewById(R.id.btnClose).performClick();
        assertTrue(ad.isFinishing());
    }

    /** Ends the drawer's slide: a second on the clock, then the frame that drawing would run. */
    private void settle(DrawerLayout drawer) {
        shadowOf(home.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(home.getMainLooper()).idle();
    }

    private void select(int item) {
        NavigationView navigation = home.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(item, 0);
        // Commits the fragment change now, so the new fragment can be looked up straight away.
        home.getSupportFragmentManager().executePendingTransactions();
    }

    private static void followLinkAndFailSsl(WebView view, String id) {
        ShadowWebView webView = shadowOf(view);
        WebViewClient client = webView.getWebViewClient();
        // Robolectric's WebView renders nothing, so the client is called directly; it must load
        // the link itself with the device id header.
        client.shouldOverrideUrlLoading(view, "https://app-domain.example/profile/7");
        assertEquals("https://app-domain.example/profile/7", webView.getLastLoadedUrl());
        assertEquals(id, webView.getLastAdditionalHttpHeaders().get("X-Device-ID"));
        // With null handler and error, the client must react without touching either and show the
        // toast.
        client.onReceivedSslError(view, null, null);
        assertEquals("Locating your matches...", ShadowToast.getTextOfLatestToast());
    }
}
