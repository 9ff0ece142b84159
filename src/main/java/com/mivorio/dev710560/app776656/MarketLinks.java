package com.mivorio.dev710560.app776656;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store and web links in other apps, and the app's own mivorio:// links.
 */
public final class MarketLinks {
	/** The store this build is for: "play", "amazon", or another store. */
	static String store = "play";

	public static boolean isAmazonMarket() {
		return "amazon".equals(store);
	}

	public static boolean isAlternateMarket() {
		// Any store besides "play" and "amazon".
		return !"play".equals(store) && !isAmazonMarket();
	}

	/** The value of the link's asin parameter, "" when it has none. */
	public static String extractAsin(String link) {
		// The scheme prefix lets a bare link such as "details?id=x&asin=y" parse as a URI with a
		// query, giving "y".
		String asin = Uri.parse("mivorio://" + link).getQueryParameter("asin");
		return asin == null ? "" : asin;
	}

	/** The alternate store's page for a details?id= link, "" for any other link. */
	public static String getAlternateMarketUri(Context context, String link) {
		String id = Uri.parse("mivorio://" + link).getQueryParameter("id");
		// Only "details?" links with an id qualify: "details?id=abc" gives the
		// alternate_market_prefix string followed by "abc".
		return link.startsWith("details?") && id != null ? context.getString(R.string.alternate_market_prefix) + id : "";
	}

	/** Opens the store app, or the web page when no store app takes the link. */
	public static void openMarketLink(Context context, String uri, String httpFallback) {
		try {
			openUrl(context, uri);
		} catch (ActivityNotFoundException e) {
			try {
				openUrl(context, httpFallback);
			} catch (ActivityNotFoundException e2) {
				// Reached only when neither link finds an app.
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public static void openUrl(Context context, String url) {
		// NEW_TASK lets a context that is not an activity start it.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** Opens the screen an app link names, with its path as the page to show. */
	public static boolean handleLink(Activity activity, Uri uri) {
		Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
		// False when no such activity is declared, so the caller can treat the link another way.
		if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
			return false;
		}
		activity.startActivity(intent.putExtra("com.mivorio.dev710560.app776656.NAVIGATION_PAGE", uri.getPath()));
		return true;
	}
}
