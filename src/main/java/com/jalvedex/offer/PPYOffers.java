package com.jalvedex.offer;

import android.app.Activity;

import java.util.HashMap;

/** State shared by the offers screens: the API key sent with every request and which lists to reload. */
public final class PPYOffers {

	public interface Config {
		String getApiKey();
	}

	/** Merged into every request after its own params, so these win. */
	public static final HashMap<String, Object> defaultParams = new HashMap<String, Object>();

	/** Per list type: start that list again on its next onResume. */
	public static final HashMap<Integer, Boolean> needReload = new HashMap<Integer, Boolean>();

	private PPYOffers() {}

	/**
	 * Only the key is kept and the activity goes unused. Calling this again replaces "api_key" for
	 * all later requests.
	 */
	public static void initWithConfig(Activity activity, Config config) {
		defaultParams.put("api_key", config.getApiKey());
	}
}
