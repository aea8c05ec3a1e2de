package com.gardevex.app.data.repository;

import android.content.Context;
import android.os.Build;

import com.gardevex.app.data.api.CindyAPI;
import com.gardevex.app.data.model.Girl;
import com.gardevex.app.data.preferences.Preferences;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * Carries out the Repository operations by combining the preferences wrapper with the Retrofit
 * API. Device id, push token and install referrer are persisted first and then read back to fill
 * request fields, so each call sends whatever is stored when it is built. Requests subscribe on
 * the io scheduler and deliver on the Android main thread; register and subscribePush discard
 * answers, while the listing reports to a listener. URLs and the access-token header all derive
 * from the stored domain.
 */
public class RepositoryImpl implements Repository {

    /** register and subscribePush need nothing from the answer; a failed request is printed. */
    private static final Consumer<JSONObject> IGNORE_RESPONSE = new Consumer<JSONObject>() {
        @Override
        public void accept(JSONObject response) throws Exception {
        }
    };
    private static final Consumer<Throwable> PRINT_ERROR = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) throws Exception {
            throwable.printStackTrace();
        }
    };

    private Context context;
    private Preferences preferences;
    private CindyAPI api;

    public RepositoryImpl(Context context, Preferences preferences, CindyAPI api) {
        this.context = context;
        this.preferences = preferences;
        this.api = api;
    }

    @Override
    public String requestAdvertisingId() {
        if (!preferences.getAdvertisingId().isEmpty()) {
            return preferences.getAdvertisingId();
        }
        AdvertisingIdClient.Info idInfo = null;
        String advertId = "";
        try {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (idInfo != null) {
            advertId = idInfo.getId();
            saveAdvertisingId(advertId);
        }
        return advertId;
    }

    @Override
    public void saveAdvertisingId(String id) {
        preferences.saveAdvertisingId(id);
    }

    @Override
    public void saveToken(String token) {
        preferences.saveToken(token);
        subscribePush(token);
    }

    @Override
    public void registerWithReferrer(String referrer) {
        preferences.saveInstallReferrer(referrer);
        register();
    }

    @Override
    public boolean isEmptyInstallReferer() {
        return preferences.getInstallReferer().isEmpty();
    }

    @Override
    public void register() {
        // The manufacturer is stripped from the model: manufacturer Maker with model Maker Z5
        // sends device_model as " Z5", keeping the space.
        api.register(preferences.getAdvertisingId(), Build.MANUFACTURER, Build.MODEL.replace(Build.MANUFACTURER, ""),
                "android", Build.VERSION.RELEASE, preferences.getInstallReferer(), getHeaders())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(IGNORE_RESPONSE, PRINT_ERROR);
    }

    @Override
    public void subscribePush(String token) {
        api.subscribePush(token, preferences.getAdvertisingId(), getHeaders())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(IGNORE_RESPONSE, PRINT_ERROR);
    }

    @Override
    public void girls(int offset, final Girl.GirlsResponseListener listener) {
        // The limit is fixed at 50. onStart fires when subscribe is called; then onProceedGirls
        // receives the decoded list on the main thread and onComplete follows, while a failure
        // calls only onError and never onComplete.
        api.girls(offset, 50, getHeaders())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        listener.onStart();
                    }
                })
                .subscribe(new Consumer<List<Girl>>() {
                    @Override
                    public void accept(List<Girl> girls) throws Exception {
                        listener.onProceedGirls(girls);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        listener.onError();
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        listener.onComplete();
                    }
                });
    }

    @Override
    public String getLanderUrl() {
        return String.format("https://%s/landinga", preferences.getDomain());
    }

    @Override
    public String getJoinUrl() {
        return String.format("https://%s/join", preferences.getDomain());
    }

    @Override
    public HashMap<String, String> getDeviceHeader() {
        return new HashMap<String, String>() {
            {
                put("X-Device-ID", preferences.getAdvertisingId());
            }
        };
    }

    /**
     * The X-Access-Token value is the stored domain string, read anew for every request.
     */
    private HashMap<String, String> getHeaders() {
        return new HashMap<String, String>() {
            {
                put("X-Access-Token", preferences.getDomain());
            }
        };
    }
}
