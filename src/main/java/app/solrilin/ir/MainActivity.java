/*
 * Hosts the Capacitor bridge WebView, registers the native plugins before the bridge is built, and
 * lays a native loading and error overlay over the page. A subclass of the bridge's WebViewClient
 * decides where each navigation opens: the app host and payment hosts stay in the WebView, other
 * web links go to the bridge's default handling, and non-web schemes launch outside activities.
 * The same client lets OfflineShell answer requests and react to main-frame failures. The flags
 * pageLoaded, showingError and inPaymentFlow are shared by the client, the overlay methods, the
 * back handler and the network callback. A 20-second timer shows an error unless a page finishes
 * first, and regained connectivity retries only while an error is showing.
 */
package app.solrilin.ir;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.PluginHandle;

import java.net.URISyntaxException;

public class MainActivity extends BridgeActivity {
    /**
     * The overlay views stay null unless installLoader ran, which happens only when the bridge has
     * a WebView; the timer and network callback that use them are set up there too.
     */
    private FrameLayout loaderOverlay;
    private ProgressBar loaderSpinner;
    private TextView loaderTitle;
    private TextView loaderMessage;
    private Button loaderRetry;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Set when a navigation reaches a payment host and cleared when it returns to the app host;
     * while set, main-frame web navigations to any other host also stay in the WebView.
     */
    private boolean inPaymentFlow = false;
    /**
     * pageLoaded becomes true only in onPageFinished after a main frame that did not fail, and is
     * reset on reload and on main-frame errors; showingError is true while the overlay shows an
     * error rather than the spinner.
     */
    private boolean pageLoaded = false;
    private boolean showingError = false;
    /**
     * Overlay changes, the delayed reveal and network-triggered reloads are posted here so they
     * run on the main thread; onDestroy clears the whole queue.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Once loading starts, slowLoadRunnable fires after this delay; it shows an error only if no
     * page has finished by then.
     */
    private static final long SLOW_LOAD_MS = 20_000;
    /**
     * Gap between onPageFinished and the start of the overlay fade.
     */
    private static final long REVEAL_DELAY_MS = 350;

    /** دامنهٔ خود برنامه که داخل WebView باز می‌شود. */
    private static final String APP_HOST = "app.daftaryar.example";

    /** درگاه‌های پرداختی که داخل WebView باز می‌شوند. */
    private static final String[] PAYMENT_HOST_SUFFIXES = {"shaparak.ir", "seppay.ir", "zibal.ir", "bazaar-pay.ir",
            "cafebazaar.ir", "iap.myket.ir", "idpay.ir", "zarinpal.com", "pay.ir"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The androidx splash screen has to be installed before super.onCreate.
        SplashScreen.installSplashScreen(this);
        // برنامه همیشه در حالت روشن اجرا می‌شود.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // Plugins are registered before super.onCreate so they are part of the bridge that
        // BridgeActivity builds there.
        registerPlugin(NetworkPrinterPlugin.class);
        registerPlugin(NativeNotificationsPlugin.class);
        registerPlugin(DevicePrinterPlugin.class);
        registerPlugin(BlePrinterPlugin.class);
        registerPlugin(DocumentPrinterPlugin.class);
        registerPlugin(NativeSpeechPlugin.class);
        registerPlugin(NativeFilesPlugin.class);
        registerPlugin(NativeContactsPlugin.class);
        registerPlugin(OfflineShellPlugin.class);
        registerPlugin(OfflineLedgerPlugin.class);
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate because it reads the bridge config and WebView, which exist
        // only from that point.
        initOfflineShell();

        // Without a bridge or WebView no overlay, custom client or network callback is set up, and
        // the activity runs with the bridge defaults.
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView != null) {
            // WebView refuses third-party cookies by default on current Android; this turns them
            // on for this WebView only.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            forceWebViewLightMode(webView);
            // The area behind the page gets the same colour as the overlay and splash before any
            // content paints.
            webView.setBackgroundColor(getResources().getColor(R.color.splashBackground, getTheme()));
            installLoader(webView);
        }

        // While an error is shown, back closes the activity instead of stepping through the
        // history of the page hidden under the overlay.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView webView = getBridge() != null ? getBridge().getWebView() : null;
                if (webView != null && !showingError && webView.canGoBack()) {
                    webView.goBack();
                    return;
                }

                finish();
            }
        });
        // Covers launch from a notification tap; taps that arrive while the activity already
        // exists come through onNewIntent.
        handleNotificationIntent(getIntent());
    }

    /**
     * پوستهٔ آفلاین را با مبدأ برنامه و user agent همان WebView آماده می‌کند.
     */
    private void initOfflineShell() {
        OfflineShell.INSTANCE.init(this);
        if (getBridge() != null) {
            OfflineShell.INSTANCE.setAppOrigin(getBridge().getConfig().getServerUrl());
            WebView webView = getBridge().getWebView();
            if (webView != null) {
                OfflineShell.INSTANCE.setUserAgent(webView.getSettings().getUserAgentString());
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent instead of the launching
        // one.
        setIntent(intent);
        handleNotificationIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppState.INSTANCE.setInForeground(true);
    }

    @Override
    public void onStop() {
        // Scheduler failures are swallowed so super.onStop is still reached.
        AppState.INSTANCE.setInForeground(false);
        try {
            OfflineSyncScheduler.INSTANCE.scheduleIfPending(this);
        } catch (Exception ignored) {
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Drops any pending slow-load check, delayed reveal or reload so none of them runs against
        // the destroyed activity.
        mainHandler.removeCallbacksAndMessages(null);
        if (connectivityManager != null && networkCallback != null) {
            try {
                // ConnectivityManager throws IllegalArgumentException for a callback it does not
                // hold; that case is ignored.
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (IllegalArgumentException ignored) {
            }
            networkCallback = null;
        }
        super.onDestroy();
    }

    /**
     * اگر کاربر با لمس یک اعلان آمده، نشانی عمل را به افزونهٔ اعلان می‌دهیم.
     * extra پیش از آن حذف می‌شود تا دوباره پردازش نشود.
     */
    private void handleNotificationIntent(Intent intent) {
        // A null or whitespace-only URL leaves the intent untouched; once removed, the URL is
        // dropped if no NativeNotificationsPlugin instance is registered under that name.
        if (intent == null || getBridge() == null) return;
        String actionUrl = intent.getStringExtra(RadifNotifications.EXTRA_ACTION_URL);
        if (actionUrl == null || actionUrl.trim().isEmpty()) return;
        intent.removeExtra(RadifNotifications.EXTRA_ACTION_URL);

        PluginHandle pluginHandle = getBridge().getPlugin("NativeNotifications");
        if (pluginHandle == null || !(pluginHandle.getInstance() instanceof NativeNotificationsPlugin)) return;
        ((NativeNotificationsPlugin) pluginHandle.getInstance()).dispatchTap(actionUrl);
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel; at density 2.75, dp(32) is 88.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * The overlay is built in code and added with addContentView above the existing content, so it
     * covers the WebView; being clickable, it takes touches that would otherwise reach the page
     * underneath.
     */
    private void installLoader(WebView webView) {
        loaderOverlay = new FrameLayout(this);
        loaderOverlay.setBackgroundColor(getResources().getColor(R.color.splashBackground, getTheme()));
        loaderOverlay.setClickable(true);
        loaderOverlay.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(32), 0, dp(32), 0);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.loader_logo);
        content.addView(logo, new LinearLayout.LayoutParams(dp(96), dp(96)));

        loaderSpinner = new ProgressBar(this);
        loaderSpinner.setIndeterminate(true);
        loaderSpinner.setIndeterminateTintList(ColorStateList.valueOf(0xFFFFFFFF));
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(dp(28), dp(28));
        spinnerParams.topMargin = dp(28);
        content.addView(loaderSpinner, spinnerParams);

        loaderTitle = new TextView(this);
        loaderTitle.setTextColor(0xFFFFFFFF);
        loaderTitle.setTextSize(17);
        loaderTitle.setTypeface(loaderTitle.getTypeface(), android.graphics.Typeface.BOLD);
        loaderTitle.setGravity(Gravity.CENTER);
        loaderTitle.setVisibility(View.GONE);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        titleParams.topMargin = dp(24);
        content.addView(loaderTitle, titleParams);

        loaderMessage = new TextView(this);
        loaderMessage.setTextColor(0xE6FFFFFF);
        loaderMessage.setTextSize(14);
        loaderMessage.setLineSpacing(dp(4), 1f);
        loaderMessage.setGravity(Gravity.CENTER);
        loaderMessage.setVisibility(View.GONE);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        messageParams.topMargin = dp(10);
        content.addView(loaderMessage, messageParams);

        loaderRetry = new Button(this);
        loaderRetry.setText("تلاش دوباره");
        loaderRetry.setAllCaps(false);
        loaderRetry.setTextColor(getResources().getColor(R.color.radifGreen, getTheme()));
        loaderRetry.setBackgroundResource(R.drawable.loader_retry_bg);
        loaderRetry.setVisibility(View.GONE);
        loaderRetry.setOnClickListener((v) -> reloadPage());
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(dp(160), dp(46));
        retryParams.topMargin = dp(28);
        content.addView(loaderRetry, retryParams);

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        );
        loaderOverlay.addView(content, contentParams);

        // Full-size overlay, added after the bridge's own content so it is drawn on top.
        addContentView(loaderOverlay, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // The replacement client calls super in each override, so the bridge's own handling still
        // runs alongside the loader logic.
        getBridge().setWebViewClient(new LoaderWebViewClient(getBridge()));
        registerNetworkCallback();

        // Online starts the spinner and arms the timeout; offline shows the error at once, and no
        // timer is armed.
        if (isOnline()) {
            showLoading();
            mainHandler.postDelayed(slowLoadRunnable, SLOW_LOAD_MS);
        } else {
            showOffline();
        }
    }

    private void showLoading() {
        // Clearing showingError re-enables the back navigation, the fade in hideLoader and the
        // check in onPageFinished.
        showingError = false;
        loaderSpinner.setVisibility(View.VISIBLE);
        loaderTitle.setVisibility(View.GONE);
        loaderMessage.setVisibility(View.GONE);
        loaderRetry.setVisibility(View.GONE);
        loaderOverlay.setAlpha(1f);
        loaderOverlay.setVisibility(View.VISIBLE);
    }

    private void showOffline() {
        showError(
            "اتصال به اینترنت برقرار نیست",
            "نسخه آفلاین به‌زودی اضافه می‌شود.\nلطفاً به اینترنت وصل شوید تا دفتریار باز شود."
        );
    }

    private void showError(String title, String message) {
        // Cancelling the timeout keeps a slow-load message from replacing this error later.
        mainHandler.removeCallbacks(slowLoadRunnable);
        showingError = true;
        loaderSpinner.setVisibility(View.GONE);
        loaderTitle.setText(title);
        loaderTitle.setVisibility(View.VISIBLE);
        loaderMessage.setText(message);
        loaderMessage.setVisibility(View.VISIBLE);
        loaderRetry.setVisibility(View.VISIBLE);
        // Stops a fade in progress and restores full opacity so the error is readable.
        loaderOverlay.animate().cancel();
        loaderOverlay.setAlpha(1f);
        loaderOverlay.setVisibility(View.VISIBLE);
    }

    private void hideLoader() {
        mainHandler.removeCallbacks(slowLoadRunnable);
        // If the overlay is already hidden, or shows an error that came after the page finished,
        // there is nothing to fade, but the slow-load check is still cancelled.
        if (loaderOverlay == null || showingError || loaderOverlay.getVisibility() != View.VISIBLE) return;
        // Fades over 220 ms, then hides the overlay only if the page is still loaded and no error
        // came in.
        loaderOverlay.animate()
            .alpha(0f)
            .setDuration(220)
            .withEndAction(() -> {
                // An error during the 220 ms fade cancels it (showError), so this does not run.
                if (pageLoaded && !showingError) {
                    loaderOverlay.setVisibility(View.GONE);
                }
            })
            .start();
    }

    private final Runnable slowLoadRunnable = () -> {
        // Checked when it fires, so a reload that has not finished within 20 s still ends in the
        // error, e.g. started at 0 s and still loading at 20 s.
        if (!pageLoaded) {
            showError(
                "اتصال کند است",
                "بارگذاری بیشتر از حد معمول طول کشید. اینترنت خود را بررسی کنید و دوباره تلاش کنید."
            );
        }
    };

    /**
     * Offline, it only refreshes the offline message. Otherwise it resets pageLoaded, shows the
     * spinner and re-arms a single 20-second timer before loading.
     */
    private void reloadPage() {
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView == null) return;
        if (!isOnline()) {
            showOffline();
            return;
        }

        pageLoaded = false;
        showLoading();
        mainHandler.removeCallbacks(slowLoadRunnable);
        mainHandler.postDelayed(slowLoadRunnable, SLOW_LOAD_MS);
        String currentUrl = webView.getUrl();
        // A missing URL, a chrome-error page or about:blank would reload nothing useful, so the
        // bridge is asked to reload instead of the WebView.
        if (currentUrl == null || currentUrl.startsWith("chrome-error") || currentUrl.equals("about:blank")) {
            getBridge().reload();
        } else {
            webView.reload();
        }
    }

    private boolean isOnline() {
        // The manager is fetched lazily because this can run before registerNetworkCallback has
        // stored it.
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        // With no connectivity service the device counts as online, so loading is still tried.
        if (connectivityManager == null) return true;
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        // Requires only the INTERNET capability on the active network, not VALIDATED.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private void registerNetworkCallback() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager = manager;
        if (manager == null) return;

        // onAvailable is called off the main thread, so the work is posted to mainHandler; it
        // reloads only while an error is showing and no page has loaded, so regaining a network
        // during normal use does nothing.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                mainHandler.post(() -> {
                    if (showingError && !pageLoaded) {
                        reloadPage();
                    }
                });
            }
        };

        try {
            // If registration throws, the callback is nulled so onDestroy does not try to
            // unregister it.
            manager.registerDefaultNetworkCallback(networkCallback);
        } catch (RuntimeException ignored) {
            networkCallback = null;
        }
    }

    private void forceWebViewLightMode(WebView webView) {
        WebSettings settings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // جلوی تیره‌سازی خودکار صفحه توسط WebView را می‌گیرد.
            settings.setForceDark(WebSettings.FORCE_DARK_OFF);
        }
        // From API 33 WebView consults algorithmic darkening rather than the force-dark setting,
        // so both are turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            settings.setAlgorithmicDarkeningAllowed(false);
        }
    }

    private static boolean isPaymentHost(String host) {
        for (String suffix : PAYMENT_HOST_SUFFIXES) {
            if (host.equals(suffix) || host.endsWith("." + suffix)) return true;
        }
        return false;
    }

    private class LoaderWebViewClient extends BridgeWebViewClient {
        /**
         * mainFrameFailed is reset at every page start and keeps onPageFinished from treating an
         * error page as loaded. lastOfflineReload is in epoch ms, and its starting value 0 lets
         * the first error qualify.
         */
        private boolean mainFrameFailed = false;
        private long lastOfflineReload = 0;

        LoaderWebViewClient(Bridge bridge) {
            super(bridge);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // A missing scheme or host becomes "", and both are lowercased so the comparisons
            // ignore case.
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();

            if (scheme.equals("http") || scheme.equals("https")) {
                // Only the exact app host counts; its subdomains fall through to the later checks.
                if (host.equals(APP_HOST)) {
                    inPaymentFlow = false;
                    return false; // خود برنامه
                }
                if (isPaymentHost(host)) {
                    inPaymentFlow = true;
                    return false; // درگاه پرداخت، داخل WebView
                }
                if (inPaymentFlow && request.isForMainFrame()) {
                    // در جریان پرداخت، صفحه‌های اصلی داخل WebView می‌مانند.
                    return false;
                }
                // Web links outside the app and payment hosts are decided by BridgeWebViewClient.
                return super.shouldOverrideUrlLoading(view, request);
            } else if (scheme.equals("data") || scheme.equals("blob") || scheme.equals("about")) {
                return false; // داخل WebView
            }

            // سایر schemeها با برنامهٔ بیرونی باز می‌شوند.
            openExternalScheme(uri);
            // Returning true stops the WebView from loading the URL itself once it has been handed
            // to another activity.
            return true;
        }

        private void openExternalScheme(Uri uri) {
            try {
                Intent intent;
                // intent: URIs are parsed into the intent they describe; any other scheme is
                // wrapped in a plain ACTION_VIEW.
                if ("intent".equalsIgnoreCase(uri.getScheme())) {
                    intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                }
                // فقط فعالیت‌های BROWSABLE؛ component و selector صریح پاک می‌شوند.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                startActivity(intent);
            } catch (ActivityNotFoundException | URISyntaxException | SecurityException ignored) {
                // نبودِ برنامهٔ مناسب یا نداشتن دسترسی نباید به کرش بینجامد.
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mainFrameFailed = false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // WebView calls this off the main thread for every request; a non-null OfflineShell
            // response is served as is, otherwise the bridge handles the request.
            WebResourceResponse shellResponse = OfflineShell.INSTANCE.intercept(request);
            if (shellResponse != null) return shellResponse;
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // When the main frame failed, the finish of the error page is ignored so the overlay
            // keeps showing the error.
            if (mainFrameFailed) return;
            OfflineShell.INSTANCE.onPageFinished(url, view.getSettings().getUserAgentString());
            pageLoaded = true;
            showingError = false;
            mainHandler.postDelayed(() -> hideLoader(), REVEAL_DELAY_MS);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Failures of subresources such as images or scripts leave the overlay alone.
            if (request == null || !request.isForMainFrame()) return;

            String failingUrl = request.getUrl().toString();
            long now = System.currentTimeMillis();
            // اگر پوستهٔ آفلاین این خطا را بپذیرد، همان نشانی دوباره بارگذاری می‌شود؛
            // فاصلهٔ ده‌ثانیه‌ای جلوی حلقهٔ بارگذاری را می‌گیرد.
            if (now - lastOfflineReload > 10_000 &&
                    OfflineShell.INSTANCE.onMainFrameNetworkError(failingUrl)) {
                lastOfflineReload = now;
                // Posted so the load starts after this callback returns.
                mainHandler.post(() -> view.loadUrl(failingUrl));
                return;
            }

            mainFrameFailed = true;
            pageLoaded = false;
            // If the device is online the failure is reported as the server-side message,
            // otherwise as the offline message.
            if (isOnline()) {
                showError(
                    "دفتریار در حال به‌روزرسانی است",
                    "دفتریار در حال به‌روزرسانی است و به‌زودی در دسترس قرار می‌گیرد.\nچند دقیقه بعد دوباره تلاش کنید."
                );
            } else {
                showOffline();
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // Only main-frame responses of 500 or above count; a 503 shows the error, while a 404
            // page is shown as loaded.
            if (request != null && request.isForMainFrame() && errorResponse != null && errorResponse.getStatusCode() >= 500) {
                mainFrameFailed = true;
                pageLoaded = false;
                showError(
                    "دفتریار در حال به‌روزرسانی است",
                    "دفتریار در حال به‌روزرسانی است و به‌زودی در دسترس قرار می‌گیرد.\nچند دقیقه بعد دوباره تلاش کنید."
                );
            }
        }
    }
}
