/*
 * Hosts a WebView screen that loads one of three things: a bundled asset page named in the
 * launching Intent, the saved history, or a default URL taken from resources. PageClient checks
 * every navigation. It sends app links and the tel, mailto, geo, market and vnd.youtube schemes to
 * other apps, lets ordinary pages load, and remembers the last URL so an about:blank load can
 * replay it. ChromeClient answers geolocation prompts and parks the pending callback in
 * geoCallback and geoOrigin until a dialog or onRequestPermissionsResult settles it. Page start
 * and finish toggle the loading flag and the refresh item's expanded state, while pause and resume
 * are forwarded to the WebView and start or stop cookie syncing.
 */
package com.mivorio.dev710560.app776656;

import android.Manifest.permission;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website493964 extends MivorioActivity {
	/**
	 * Both location permissions are requested together under request code 1, the code
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
	private static MivorioActivity.ParentChecker mivorioHelper = new MivorioActivity.ParentChecker();
	WebView webView;
	MenuItem refreshItem;
	/**
	 * -1 means the id has not been fetched yet, so onCreate asks AppInfo only once per instance.
	 */
	int cachedId = -1;
	private int savedIndex = -1;
	/**
	 * When true, handleUrl keeps internal links in the WebView and opens every other link outside
	 * the app.
	 */
	private boolean openExternally = false;
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting and the prompt handling; when false every page
	 * request for location is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch drives all five zoom-related WebView settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * geoCallback and geoOrigin hold a geolocation prompt that is waiting on the user's answer,
	 * across the rationale dialog and the system permission request; they are cleared once
	 * answered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

    // Calls a public no-argument WebView method by name, ignoring any failure.
    private void invokeWebViewMethod(String sMethod) {
        if(webView != null) {
            try {
                WebView.class.getMethod(sMethod).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * The refresh item's expanded action view serves as the busy indicator; the item is null until
     * the options menu has been created.
     */
    protected final void refreshMenuIcon() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
        }

    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Website493964_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

	@Override
	protected boolean isParentReachable() {
		return mivorioHelper.isReachable(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override 
	public void onBackPressed() { 
		super.onBackPressed(); 
	} 

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// cachedId survives only as long as this instance, so it is usually still -1 here.
		if (cachedId == -1) {
			cachedId = AppInfo.getId(this);
		}
		setToolbarTitle(R.string.Website493964_activity_title);
		// Creates the sync manager that onPause, onResume and onPageFinished later reach through
		// getInstance.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}


		webView.setWebViewClient(new PageClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Builds the storage path from the package name, e.g. "/data/data/<package>/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);

		// On API 21 and later, mixed http/https content is allowed in compatibility mode and
		// third-party cookies are accepted for this WebView.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// On-screen zoom buttons stay hidden even when built-in zoom is on, so zooming is by
		// gesture only.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to whatever app views the URL with its MIME type; if no such
		// activity exists, MarketLinks.openUrl is tried with the bare URL instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException e) {
					MarketLinks.openUrl(webView.getContext(), url);
				}
			}
		});

		// getStringExtra may return null, which the check below treats like an empty page name.
		String sNavPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			sNavPage = intent.getStringExtra("com.mivorio.dev710560.app776656.NAVIGATION_PAGE");
		}

		if (sNavPage != null && !sNavPage.equals("")) {
			webView.loadUrl("file:///android_asset/Website493964" + sNavPage);
		} else {
			// Saved history is restored only when no page was named in the Intent; otherwise the
			// named page wins.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(this.getString(R.string.Website493964_webview_content));
			}
		}

		LinearLayout adView = findViewById(R.id.contentAdLayout);
		AdManager.setupAds(this, adView, AdSettings.Type.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		this.refreshItem = menu.findItem(R.id.refresh);
		// The menu can be created after a page has already started loading, so the busy state is
		// applied again here.
		if (loading) {
			refreshMenuIcon();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override 
	protected void onDestroy() { 
		super.onDestroy();
	} 


	/**
	 * Grants database quota requests and settles page geolocation prompts against the app's
	 * runtime location permissions.
	 */
	private final class ChromeClient extends WebChromeClient {


		@Override
		public void onExceededDatabaseQuota(String url,
											String databaseIdentifier, long currentQuota,
											long estimatedSize, long totalUsedQuota,
											WebStorage.QuotaUpdater quotaUpdater) {
			// Grants double the page's estimate, e.g. an estimated 5 MB yields a 10 MB quota, so
			// the page has room before asking again.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Both permissions already granted: allow at once, with retain set to false so the
				// WebView does not remember the answer.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Website493964.this, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					android.support.v4.content.ContextCompat.checkSelfPermission(Website493964.this, permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Stored so the answer can be given later, from the dialog or from
					// onRequestPermissionsResult.
					geoCallback = callback;
					geoOrigin = origin;

					// If the system says a rationale should be shown, a message dialog comes
					// first; otherwise the permission request goes straight out.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website493964.this, permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Website493964.this, permission.ACCESS_COARSE_LOCATION)) {
						String msg = Website493964.this.getString(R.string.location_permission_request);

						// The positive button starts the system permission request, and the
						// negative button denies the pending prompt.
						DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website493964.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};
						// Dismissing the dialog also denies, so the page is not left waiting for
						// an answer.
						DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						android.support.v7.app.c.a alert = new android.support.v7.app.c.a(Website493964.this)
										.b(msg)
										.a(onClick)
										.b(onClick)
										.a(onCancel);
						alert.b().show();
					} else {
						ActivityCompat.requestPermissions(Website493964.this, locationPermissions, 1);
					}
				}
			} else {
				// Geolocation switched off: deny without asking the user.
				callback.invoke(origin, false, false);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView's history first and leaves the screen only when there is
		// no earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);    
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {  

		switch (item.getItemId()) {
			case R.id.refresh:  
				if (webView != null)
					webView.reload();
				// The press is consumed even when webView is null.
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

        // Pausing the WebView through reflection skips quietly if the method cannot be called.
        invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// A request code 1 with no pending prompt falls through to default and goes to the
			// superclass.
			case 1: {
				if (geoCallback != null && geoOrigin != null) {
					boolean permissionGranted = true;

					// An empty result array counts as denied, and a single non-granted entry is
					// enough to deny.
					if (grantResults.length > 0) {
						for (int grantResult : grantResults) {
							if (grantResult != PackageManager.PERMISSION_GRANTED) {
								permissionGranted = false;
								break;
							}
						}
					} else {
						permissionGranted = false;
					}

					// The pending prompt is answered once and then cleared, so a later result
					// cannot invoke a stale callback.
					geoCallback.invoke(geoOrigin, permissionGranted, false);
					geoCallback = null;
					geoOrigin = null;
					return;
				}
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

        invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
	}

	@Override 
	public void onSaveInstanceState(Bundle outState) { 
		// Stores the WebView's history in the bundle that onCreate later passes to restoreState.
		webView.saveState(outState); 
	} 

	@Override    
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Decides for each navigation whether the WebView loads it or another app handles it, and
     * tracks lastUrl for the about:blank replay.
     */
    private final class PageClient extends WebViewClient {
        /**
         * The URL last handled or allowed to load, replayed when the WebView is sent to
         * about:blank.
         */
        String lastUrl = "";

        /**
         * Returns true when the WebView must not load the URL itself and false to let it load; the
         * branches are checked in order, so app links and special schemes win over the
         * openExternally and about:blank handling.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // App links are always consumed; if MarketLinks cannot handle one, a toast shows its
            // display text.
            if (LinkUtils.isAppLink(uri)) {
                if (!MarketLinks.handleLink(Website493964.this, uri)) {
                    Toast.makeText(Website493964.this.getApplicationContext(), Website493964.this.getString(R.string.failed_to_open_url, LinkUtils.toDisplayText(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Each special scheme is passed through UriFilter with its own flag set before it
                // goes to an intent.
                uri = UriFilter.apply(uri, UriFilter.DEFAULT_FLAGS | 0x38);
                this.startIntent("android.intent.action.DIAL", uri, R.string.dialer_not_available);
                return true;
            } else if ("mailto".equals(scheme)) {
                uri = UriFilter.apply(uri, UriFilter.DEFAULT_FLAGS | 8 | 0x20);
                this.startIntent("android.intent.action.VIEW", uri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                uri = UriFilter.apply(uri, UriFilter.DEFAULT_FLAGS | 8 | 0x20);
                this.startIntent("android.intent.action.VIEW", uri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                uri = UriFilter.apply(uri, UriFilter.MARKET_FLAGS | 0x38);
                this.startIntent("android.intent.action.VIEW", uri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                uri = UriFilter.applyDefault(uri);
                this.startIntent("android.intent.action.VIEW", uri, R.string.no_app_found_to_open_url);
                return true;
            }else if (Website493964.this.openExternally) {
                Uri filteredUri = null;

                try {
                    // Internal links stay in the WebView; anything else is filtered and opened
                    // outside, with a toast if no app takes it.
                    if (LinkUtils.isInternal(uri)) {
						lastUrl = url;
						return false;
                    } else {
						filteredUri = UriFilter.applyDefault(uri);
						url = filteredUri.toString();

                        try {
                            MarketLinks.openUrl(view.getContext(), url);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(Website493964.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = url;
                    }
                } catch (Exception e) {
                    if (LinkUtils.isInternal(uri)) {
                        Toast.makeText(Website493964.this.getApplicationContext(), Website493964.this.getString(R.string.failed_to_open_url, LinkUtils.cleanDisplayText(LinkUtils.toDisplayText(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (filteredUri != null) {
                        Toast.makeText(Website493964.this.getApplicationContext(), Website493964.this.getString(R.string.failed_to_open_url, LinkUtils.toDisplayText(filteredUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = filteredUri.toString();
                    } else {
                        Toast.makeText(Website493964.this.getApplicationContext(), Website493964.this.getString(R.string.failed_to_open_url, LinkUtils.toDisplayText(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                }

                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
                // Replay the last URL: special schemes are handled again, others are reloaded
                uri = Uri.parse(lastUrl);
                boolean doLoad = false;
                if (uri != null) {
                    String sAltScheme = uri.getScheme();
                    doLoad = "mivorio".equals(sAltScheme) || "tel".equals(sAltScheme)
                            || "mailto".equals(sAltScheme) || "geo".equals(sAltScheme)
                            || "market".equals(sAltScheme) || "vnd.youtube".equals(sAltScheme);
                }

                // Special schemes are sent through handleUrl again rather than loaded, since the
                // WebView itself cannot open them.
                if (doLoad) {
                    handleUrl(view, uri);
                } else {
                    view.loadUrl(lastUrl);
                }

                return true;
            } else {
                // Ordinary URLs are recorded and left to the WebView to load.
                this.lastUrl = url;
                return false;
            }
        }

        /**
         * lastUrl is set before the launch attempt, so an about:blank replay repeats the attempt
         * even if it failed; an error id of 0 means failure stays silent.
         */
        private boolean startIntent(String action, Uri data, int error) {
            boolean handled = false;
            lastUrl = data.toString();

            try {
                Website493964.this.startActivity(new Intent(action, data));
                handled = true;
            } catch (Exception e) {
                if (error != 0) {
                    Toast.makeText(Website493964.this.getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
            }

            return handled;
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked instead of parsed.
            if (url != null && !url.equals("")) {
                return this.handleUrl(view, Uri.parse(url));
            } else {
                this.lastUrl = url;
                return true;
            }
        }

        /**
         * On API 24 and later this overload is called with the request's URI, which goes through
         * the same handleUrl logic.
         */
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return this.handleUrl(view, request.getUrl());
        }

        public final void onLoadResource(WebView view, String url) {
        }

        public final void onPageFinished(WebView view, String url) {
            // Clears the busy state set in onPageStarted and writes cookies to storage once the
            // page is done.
            loading = false;
            if (refreshItem != null) {
                refreshItem.collapseActionView();
            }

            CookieSyncManager.getInstance().sync();
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            refreshMenuIcon();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }
}
