/*
 * Checks the app's repository against the running HTTPS server. Install and push-subscribe calls
 * are matched against the form lines the server prints, and profile pages are fetched through a
 * listener that records the order of its callbacks. With an API whose every call fails, the
 * repository must keep the errors away from RxJava's global handler.
 */
package com.gardevex.app.data.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.gardevex.app.App;
import com.gardevex.app.TestServer;
import com.gardevex.app.data.api.CindyAPI;
import com.gardevex.app.data.model.Girl;
import com.gardevex.app.data.preferences.Preferences;

import io.reactivex.Observable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {

    private Repository repository;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        repository = App.getRepository();
    }

    @Test
    public void registerWithReferrerStoresItAndSendsTheInstall() throws Exception {
        String id = repository.requestAdvertisingId();
        repository.registerWithReferrer("utm_source=test");

        assertFalse(repository.isEmptyInstallReferer());
        // device_model is the model with the manufacturer's name removed, so model "AB 10" from
        // manufacturer "AB" is sent as " 10"; the server prints form fields in the order they were
        // sent.
        assertEquals("install {deviceid=" + id + ", device=" + Build.MANUFACTURER
                        + ", device_model=" + Build.MODEL.replace(Build.MANUFACTURER, "")
                        + ", platform=android, platform_version=" + Build.VERSION.RELEASE
                        + ", referer=utm_source=test} X-Access-Token=app-domain.example",
                TestServer.awaitLine("deviceid=" + id));
    }

    @Test
    public void saveTokenSendsItWithTheDeviceId() throws Exception {
        String id = repository.requestAdvertisingId();
        repository.saveToken("token-" + id);

        TestServer.awaitLine("push_subscribe {pushtoken=token-" + id + ", deviceid=" + id + "}");
    }

    @Test
    public void failedInstallAndPushRequestsAreHandled() {
        List<Throwable> unhandled = new ArrayList<>();
        // Collects whatever would reach RxJava's global error handler.
        RxJavaPlugins.setErrorHandler(unhandled::add);
        // Io work runs on the calling thread, so both requests have failed before idle returns.
        RxJavaPlugins.setIoSchedulerHandler(io -> Schedulers.trampoline());
        // A dynamic proxy answers every CindyAPI method with an Observable that fails with
        // IOException.
        CindyAPI offline = (CindyAPI) Proxy.newProxyInstance(CindyAPI.class.getClassLoader(),
                new Class<?>[]{CindyAPI.class}, (proxy, method, args) -> Observable.error(new IOException("offline")));
        Context context = RuntimeEnvironment.getApplication();
        Repository offlineRepository = new RepositoryImpl(context, new Preferences(context), offline);
        try {
            offlineRepository.register();
            offlineRepository.subscribePush("token");
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Reset in finally so the handler and scheduler override can't leak into later tests.
            RxJavaPlugins.reset();
        }
        assertEquals("[]", unhandled.toString());
    }

    @Test
    public void girlsGivesTheServersPageBetweenStartAndComplete() throws Exception {
        Recorder recorder = new Recorder();
        // The server holds 4 profiles, with Anna first (see HomeActivityTest), so 3 here starting
        // with Maria shows this call starts one profile in.
        repository.girls(1, recorder);
        TestServer.idleUntil(() -> recorder.events.contains("complete"));

        assertEquals("[start, girls 3, complete]", recorder.events.toString());
        assertEquals("Maria, 27, Lviv", recorder.girls.get(0).getShortInfo());
        assertEquals("Swims in the sea all year round.", recorder.girls.get(1).getAbout());
        assertEquals("https://app-domain.example/photos/4.png", recorder.girls.get(2).getPhoto());
    }

    @Test
    public void girlsReportsTheServersError() throws Exception {
        Recorder recorder = new Recorder();
        // The server answers 400 to a negative offset; the listener must then get onError and
        // never onComplete.
        repository.girls(-1, recorder);
        TestServer.idleUntil(() -> recorder.events.contains("error"));

        assertEquals("[start, error]", recorder.events.toString());
    }

    /**
     * Callbacks are kept as strings so one assertEquals checks both which came and their order.
     */
    private static class Recorder implements Girl.GirlsResponseListener {
        final List<String> events = new ArrayList<>();
        List<Girl> girls;

        @Override
        public void onStart() {
            events.add("start");
        }

        @Override
        public void onComplete() {
            events.add("complete");
        }

        @Override
        public void onError() {
            events.add("error");
        }

        @Override
        public void onProceedGirls(List<Girl> list) {
            girls = list;
            events.add("girls " + list.size());
        }
    }
}
