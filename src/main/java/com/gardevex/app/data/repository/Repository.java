/*
 * Defines the data operations the app's components call: caching advertising id, push token and
 * install referrer, registering the device, subscribing push, paging the listing, and building
 * URLs and headers.
 */
package com.gardevex.app.data.repository;

import com.gardevex.app.data.model.Girl;

import java.util.HashMap;

public interface Repository {

	String requestAdvertisingId();

	void saveAdvertisingId(String id);

	void saveToken(String token);

	void registerWithReferrer(String referrer);

	boolean isEmptyInstallReferer();

	void girls(int offset, Girl.GirlsResponseListener listener);

	void subscribePush(String token);

	void register();

	String getLanderUrl();

	String getJoinUrl();

	HashMap<String, String> getDeviceHeader();

}
