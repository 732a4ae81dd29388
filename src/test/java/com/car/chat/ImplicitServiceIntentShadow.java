/*
 * Replaces the platform context's service-intent check with an empty method, so an action-only
 * intent passed to startService is recorded instead of throwing.
 */
package com.car.chat;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Gives the Robolectric host the behaviour of a device below target 21, where a service intent
 * named by its action alone is allowed (the app starts MyService and DownloadService so).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ImplicitServiceIntentShadow extends ShadowContextImpl {

	/**
	 * Accepts every intent, with nothing thrown or logged.
	 */
	@Implementation
	@Override
	protected void validateServiceIntent(Intent service) {
	}
}
