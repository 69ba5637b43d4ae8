/*
 * Builds and runs a single-screen IPTV player: every view is created in code, a channel catalog is
 * loaded from the app server or from a local file or URL, and the chosen channel plays through
 * LibVLC. Catalog loads replace `channels`, and `filter()` rebuilds `visible` from it using kids
 * mode, the selected group, favorites and the search text; both channel lists draw from that one
 * adapter. Playback calls run on a single-threaded executor and post results back to the main
 * handler. Access is checked in layers: a server block flag, administrator locks and subscription
 * expiry (from presence polling and `Subscriptions`), and local password locks stored as
 * fingerprints. Generation counters for playback, catalog loads, update checks and presence
 * polling let each background result see whether it is stale and drop itself.
 */
package com.welreren.iptv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Most fields are read and written on the main thread; `playbackClosed` and `playbackGeneration`
 * are volatile because tasks on the playback executor also read them.
 */
public final class MainActivity extends Activity {
/**
 * ARGB palette shared by the view builders; `panelShape` treats a border of 0 as no stroke.
 */
private static final int TEXT = 0xFFF0F4FA;
private static final int MUTED = 0xFFC1CDE0;
private static final int GOLD = 0xFFFFB852;
private static final int KIDS_MINT = 0xFF9BE7CC;
private static final int NAVY = 0xFF0B1424;
private static final int PANEL = 0xFF15243D;
private static final int OUTLINE = 0xFF29405E;
private static final int ROW_SURFACE = 0xFF142137;
private static final int PLAYER_SURFACE = 0xFF101D30;
/**
 * Keys into the "welreren" SharedPreferences, so the launch lock, kids mode, the four fingerprint
 * sets, the password salt and hash, and the buffer choice all survive restarts.
 */
private static final String APP_LOCK = "local_app_lock";
private static final String KIDS_MODE = "kids_mode";
private static final String LOCAL_GROUPS = "local_groups";
private static final String LOCAL_STREAMS = "local_streams";
private static final String ADMIN_GROUPS = "admin_groups";
private static final String ADMIN_STREAMS = "admin_streams";
private static final String PASSWORD_SALT = "local_password_salt";
private static final String PASSWORD_HASH = "local_password_hash";
private static final String NETWORK_CACHE = "network_cache_ms";
/**
 * Milliseconds; `networkCacheMs` returns this for any stored value other than 6000 or 10000.
 */
private static final int DEFAULT_NETWORK_CACHE = 3_000;
/**
 * Every UI update from a background task is posted through this handler; `onDestroy` clears its
 * whole queue, which also ends the ticker and the presence loop.
 */
private final Handler main = new Handler(Looper.getMainLooper());
/**
 * A single thread, so LibVLC calls for one channel (stop, setMedia, play) never interleave with
 * those for the next, and the teardown in `onDestroy` runs after any queued playback work.
 */
private final ExecutorService playback = Executors.newSingleThreadExecutor();
/**
 * Two threads shared by catalog loads, update checks and PBKDF2 hashing, and also handed to
 * `Subscriptions`, `Campaigns` and `Watermark`; a slow task can delay the others.
 */
private final ExecutorService network = Executors.newFixedThreadPool(2);
/**
 * Presence reports run one at a time on their own thread, so they never wait behind catalog loads.
 */
private final ExecutorService presence = Executors.newSingleThreadExecutor();

private LibVLC engine;
private MediaPlayer player;
private ChannelAdapter adapter;
private SharedPreferences prefs;
private FrameLayout root, screen, splash, drawer;
private LinearLayout header, details, controls, drawerPanel, inlineChannels, categoryRail;
private EditText search;
private TextView title, status, messageText, time, channelCount, restrictedShade, drawerHeading, sourceLabel, inlineHeading, listEmpty, playbackBadge;
private ProgressBar loading;
private SeekBar seek;
private Button toggle, favorite, fullscreen, kidsButton;
private Button playerFullscreen, importFileButton, importUrlButton, refreshButton, groupButton, recordButton;
/**
 * `visible` and `visibleNumbers` are parallel lists that `filter` clears and refills together; the
 * number is the 1-based position in `channels`, so a channel keeps its number while filtered
 * (index 4 in `channels` is shown as 5).
 */
private final List<Playlists.Channel> visible = new ArrayList<>();
private final List<Integer> visibleNumbers = new ArrayList<>();
/**
 * Replaced as a whole by each successful catalog load, never edited in place.
 */
private List<Playlists.Channel> channels = new ArrayList<>();
/**
 * Formats channel numbers and counts with Persian digits.
 */
private final NumberFormat channelFormat = NumberFormat.getIntegerInstance(new Locale("fa", "IR"));
/**
 * Each set holds SHA-256 hex fingerprints (see `fingerprint`) of group names or stream URLs, not
 * the names. The local sets are the user's own locks; the admin sets come from the server.
 */
private Set<String> favorites, localGroups, localStreams, adminGroups, adminStreams;
/**
 * Fingerprints the user unlocked with the password in this session; cleared on `onStop`, when
 * locks change and when kids mode changes, so unlocking has to be done again.
 */
private final Set<String> verifiedGroups = new HashSet<>();
private final Set<String> verifiedStreams = new HashSet<>();
/**
 * `group` holds the current chip or dialog choice; `ALL` and `FAVORITES` are sentinel values
 * compared with `equals`.
 */
private String group = ALL, server = "";
/**
 * `dragging` stops the ticker from moving the seek bar under the user's finger; `blocked` mirrors
 * the server's block flag and is persisted.
 */
private boolean full, dragging, blocked, campaignForeground, recordingForeground, resumeAfterCampaign, kidsMode;
/**
 * True only when the last successful load came from `loadServer`; kids-mode filtering and
 * subscription-expiry checks both require it.
 */
private boolean hasServerCatalog;
private Subscriptions subscriptions;
private Campaigns campaigns;
/**
 * Set once in `onDestroy`; background tasks check it before touching the player or the UI.
 */
private volatile boolean playbackClosed;
/**
 * Incremented for each new play request and each forced stop; async work captures the value and
 * drops itself once the value has moved on.
 */
private volatile int playbackGeneration;
/**
 * Same scheme for catalog loads: only the result of the latest `loadCatalog` call is applied.
 */
private int loadGeneration;
private String installationId;
/**
 * Seconds since the epoch, sent with every presence report.
 */
private long installedAt;
private boolean appLocked;
private AlertDialog unlockDialog;
/**
 * Cache for `fingerprint`, keyed by the raw input; it grows by one entry per distinct group name
 * or URL.
 */
private final Map<String, String> fingerprints = new HashMap<>();
private Set<String> serverCategories = Collections.emptySet();
/**
 * Sentinel group ids; `categoryNames` removes any real category with the same text, so server data
 * cannot collide with them.
 */
private static final String ALL = "همهٔ گروه‌ها";
private static final String FAVORITES = "علاقه‌مندی‌ها";

@Override public void onCreate(Bundle state) {
	super.onCreate(state);
	prefs = getSharedPreferences("welreren", MODE_PRIVATE);
	favorites = new HashSet<>(prefs.getStringSet("favorites", new HashSet<>()));
	// On first launch a random UUID with its hyphens removed (32 hex characters) is stored, and
	// every later launch reuses it as the installation id.
	installationId = prefs.getString("installation_id", "");
	if (installationId.isEmpty()) {
		installationId = UUID.randomUUID().toString().replace("-", "");
		prefs.edit().putString("installation_id", installationId).apply();
	}
	// Restores the last block decision, so a blocked installation stays blocked offline until the
	// server reports otherwise.
	blocked = prefs.getBoolean("installation_blocked", false);
	try {
		// `firstInstallTime` is in milliseconds, so dividing by 1000 gives seconds; if package
		// info is unavailable, the current time is used instead.
		installedAt = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime / 1000L;
	} catch (PackageManager.NameNotFoundException unavailable) {
		installedAt = System.currentTimeMillis() / 1000L;
	}
	server = "https://iptv.example/allapp/welreren/";
	// `Playlists.server` normalizes the base URL; if it rejects it, `server` becomes empty, server
	// features turn off, and only local sources remain.
	if (!server.isEmpty()) {
		try { server = Playlists.server(server); }
		catch (IllegalArgumentException invalidServer) {
			server = "";
		}
	}
	// Restores the local and admin lock sets as mutable copies.
	localGroups = savedSet(LOCAL_GROUPS);
	localStreams = savedSet(LOCAL_STREAMS);
	adminGroups = savedSet(ADMIN_GROUPS);
	adminStreams = savedSet(ADMIN_STREAMS);
	kidsMode = prefs.getBoolean(KIDS_MODE, false);
	// Must run before `Subscriptions`, `renderKidsMode` and `Campaigns` are set up, because they
	// use `controls`, `kidsButton`, the drawer views and `splash`.
	buildScreen();
	// The last argument lets subscription UI open only when the app is neither launch-locked nor
	// in kids mode; the policy callback is `applySubscriptionPolicy`.
	subscriptions = new Subscriptions(this, server, installationId, main, network, this::applySubscriptionPolicy, () -> !appLocked && !kidsMode);
	Button subscriptionButton = button("اشتراک و تیکت");
	subscriptionButton.setOnClickListener(click -> subscriptions.open());
	controls.addView(subscriptionButton);
	// The button is handed to `Subscriptions` before `start()` so it can update the button once
	// subscription data arrives.
	subscriptions.button(subscriptionButton);
	subscriptions.start();
	renderKidsMode();
	if (blocked) showBlocked();
	initializeAnnouncements();
	// A campaign may show only when the install is not blocked, not locked, not in kids mode and
	// the splash is gone. The before-callback pauses playback and remembers whether it was
	// playing; the after-callback resumes only in that case.
	campaigns = new Campaigns(
			this, server, installationId, main, network,
			() -> !blocked && !appLocked && !kidsMode && splash.getVisibility() != View.VISIBLE,
			() -> withPlayer(ready -> {
				resumeAfterCampaign = ready.isPlaying();
				if (resumeAfterCampaign) ready.pause();
			}),
			() -> withPlayer(ready -> {
				if (resumeAfterCampaign) ready.play();
				resumeAfterCampaign = false;
			})
	);
	// If LibVLC cannot start on this device, `player` stays null, so `play`, `withPlayer` and the
	// ticker all do nothing and only the status text explains it.
	try {
		engine = new LibVLC(this, new ArrayList<>());
		player = new MediaPlayer(engine);
		VLCVideoLayout video = new VLCVideoLayout(this);
		// Inserted at index 0 so the status text, the touch layer, the lock shade and the overlays
		// all draw above the video.
		screen.addView(video, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		player.attachViews(video, null, false, true);
		// The ticker is started only once a player exists.
		main.post(ticker);
	} catch (RuntimeException | LinkageError unavailable) {
		status.setText("راه‌اندازی موتور VLC روی این دستگاه ممکن نشد.");
	}
	// The startup load passes `shouldOpen` true; the automatic update check is skipped in kids
	// mode.
	if (!server.isEmpty()) {
		loadServer(true);
		if (!kidsMode) checkUpdate(false);
	} else main.postDelayed(this::hideSplash, 550);
}

/**
 * Returns at once when Firebase is not initialized. Otherwise it subscribes to a per-device topic
 * and a campaign topic, and on Android 13+ asks for notification permission at most once: the
 * asked flag is saved before the request, so a refusal is not asked about again.
 */
private void initializeAnnouncements() {
	if (FirebaseApp.getApps(this).isEmpty()) return;
	WelrerenMessagingService.prepareChannel(this);
	FirebaseMessaging.getInstance().subscribeToTopic("welreren_device_" + installationId);
	FirebaseMessaging.getInstance().subscribeToTopic("welreren_campaigns");
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
			&& checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
			&& !prefs.getBoolean("asked_notifications", false)) {
		prefs.edit().putBoolean("asked_notifications", true).apply();
		requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 31);
	}
	// Also subscribes to the general announcement topic, with no status view to update.
	registerAnnouncements(null);
}

/**
 * `status` is optional; when it is given, the text is rewritten first with the local notification
 * state and again when the topic subscription completes or fails.
 */
private void registerAnnouncements(TextView status) {
	if (FirebaseApp.getApps(this).isEmpty()) {
		if (status != null) status.setText("Firebase در این نسخه پیکربندی نشده است.");
		return;
	}
	NotificationManager manager = WelrerenMessagingService.prepareChannel(this);
	// On Android 8+, notifications count as enabled only if the app-level switch is on and the
	// app's channel exists with an importance other than NONE.
	boolean enabled = manager != null && manager.areNotificationsEnabled();
	if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		NotificationChannel channel = manager.getNotificationChannel(WelrerenMessagingService.CHANNEL);
		enabled = channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
	}
	String baseText = enabled ? "نمایش اعلان‌ها فعال است." : "نمایش اعلان‌ها غیرفعال است.";
	if (status != null) status.setText(baseText + "\nدر حال ثبت گوشی در Firebase…");
	FirebaseMessaging.getInstance().subscribeToTopic(WelrerenMessagingService.TOPIC)
			.addOnCompleteListener(result -> {
				if (result.isSuccessful()) {
					if (status != null) status.setText(baseText + "\nثبت گوشی برای دریافت اعلان تأیید شد.");
				} else {
					Log.w("Welreren", "Announcement subscription failed", result.getException());
					if (status != null) status.setText(baseText + "\nثبت گوشی انجام نشد. اتصال به اینترنت و Google Play Services را بررسی کنید.");
				}
			});
}

private void announcementSettings() {
	TextView status = label("", 16, TEXT);
	status.setPadding(dp(24), dp(16), dp(24), dp(8));
	// The dialog is shown before registering so the status view is already on screen when the
	// async result updates it.
	new AlertDialog.Builder(this).setTitle("وضعیت اعلان‌ها").setView(status)
			.setPositiveButton("تنظیمات گوشی", (dialog, which) -> openNotificationSettings())
			.setNegativeButton("بستن", null).show();
	registerAnnouncements(status);
}

private void openNotificationSettings() {
	// Android 8+ opens the app's own notification page; older versions fall back to the app
	// details screen.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		Intent settings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
		settings.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
		startActivity(settings);
	} else startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
			Uri.parse("package:" + getPackageName())));
}

private void buildScreen() {
	root = new FrameLayout(this);
	root.setBackgroundColor(NAVY);
	// On Android 11+, system bar and display cutout insets become padding on `root`, so in
	// fullscreen, where the bars are hidden, the padding shrinks with them.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) root.setOnApplyWindowInsetsListener((view, insets) -> {
		Insets padding = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
		view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
		return insets;
	});
	setContentView(root);
	LinearLayout body = column();
	root.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

	header = new LinearLayout(this);
	header.setGravity(Gravity.CENTER_VERTICAL);
	header.setPadding(dp(12), dp(8), dp(12), dp(8));
	// Forced left-to-right so the menu button stays at the left and the settings button at the
	// right in every locale.
	header.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
	Button menu = button("☰");
	menu.setContentDescription("فهرست کانال‌ها");
	menu.setOnClickListener(click -> openDrawer());
	header.addView(menu, new LinearLayout.LayoutParams(dp(44), dp(46)));
	ImageView appIcon = new ImageView(this);
	appIcon.setImageResource(R.drawable.icon);
	appIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
	appIcon.setBackground(panelShape(PANEL, 10, 0));
	appIcon.setClipToOutline(true);
	LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(36), dp(36));
	iconParams.setMargins(dp(8), 0, dp(8), 0);
	header.addView(appIcon, iconParams);
	TextView heading = label("Welreren", 24, TEXT);
	heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	heading.setSingleLine(true);
	heading.setEllipsize(TextUtils.TruncateAt.END);
	LinearLayout headingText = column();
	headingText.addView(heading);
	TextView version = label("نسخهٔ 1.1.42", 12, MUTED);
	version.setSingleLine(true);
	version.setEllipsize(TextUtils.TruncateAt.END);
	headingText.addView(version);
	header.addView(headingText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
	kidsButton = button("حالت کودک");
	kidsButton.setOnClickListener(click -> { if (kidsMode) openDrawer(); else offerKidsMode(); });
	LinearLayout.LayoutParams kidsParams = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(44));
	kidsParams.setMarginEnd(dp(6));
	header.addView(kidsButton, kidsParams);
	Button appSettings = button("⚙");
	appSettings.setTextSize(23);
	appSettings.setContentDescription("تنظیمات");
	appSettings.setOnClickListener(click -> settings());
	header.addView(appSettings, new LinearLayout.LayoutParams(dp(44), dp(46)));
	body.addView(header);

	screen = new FrameLayout(this);
	screen.setBackground(panelShape(PLAYER_SURFACE, 18, OUTLINE));
	screen.setClipToOutline(true);
	// Weight 1 fills the space left over; `applyPlaybackLayout` later overrides both weight and
	// height.
	body.addView(screen, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
	status = label("یک کانال برای پخش انتخاب کنید.", 15, MUTED);
	status.setGravity(Gravity.CENTER);
	status.setPadding(dp(16), dp(8), dp(16), dp(8));
	status.setBackground(panelShape(0xC0101825, 12, 0));
	screen.addView(status, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));
	loading = new ProgressBar(this);
	FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
	loadingParams.topMargin = dp(18);
	screen.addView(loading, loadingParams);
	loading.setVisibility(View.GONE);
	// Outside fullscreen a tap on the player does nothing; in fullscreen it shows or hides the
	// controls.
	screen.setOnClickListener(click -> { if (full) controls.setVisibility(controls.isShown() ? View.GONE : View.VISIBLE); });
	View playbackTouch = new View(this);
	// `handlePlaybackGesture` consumes every touch on this layer, so clicks reach `screen` only
	// through the `performClick` it calls for short taps.
	playbackTouch.setOnTouchListener(this::handlePlaybackGesture);
	playbackTouch.setOnClickListener(click -> screen.performClick());
	screen.addView(playbackTouch, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
	restrictedShade = label("🔒  برای باز کردن کانال لمس کنید", 16, TEXT);
	restrictedShade.setGravity(Gravity.CENTER);
	restrictedShade.setBackgroundColor(NAVY);
	// `play(current)` re-runs the lock checks, so a tap brings up either the password prompt or
	// the locked-channel dialog; with no channel chosen it opens the drawer.
	restrictedShade.setOnClickListener(click -> { if (current != null) play(current); else openDrawer(); });
	restrictedShade.setVisibility(View.GONE);
	screen.addView(restrictedShade, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
	messageText = label("", 19, 0xD9FFFFFF);
	messageText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	messageText.setGravity(Gravity.CENTER);
	messageText.setMaxWidth(dp(560));
	messageText.setMaxLines(7);
	messageText.setShadowLayer(dp(2), 0, dp(1), 0xEE000000);
	messageText.setVisibility(View.GONE);
	FrameLayout.LayoutParams messageParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER);
	messageParams.setMargins(dp(16), dp(8), dp(16), dp(8));
	screen.addView(messageText, messageParams);
	// Must exist before the first presence response, because `applyPresenceDetails` calls
	// `managedWatermark.apply` without a null check.
	managedWatermark = new Watermark(messageText, screen, main, network, server);
	playerFullscreen = button("⛶");
	playerFullscreen.setTextSize(23);
	playerFullscreen.setContentDescription("تمام‌صفحه");
	playerFullscreen.setBackground(rippleSurface(0xCC15243D, 12, 0));
	playerFullscreen.setOnClickListener(click -> chooseFullscreen());
	FrameLayout.LayoutParams fullscreenParams = new FrameLayout.LayoutParams(dp(46), dp(46), Gravity.BOTTOM | Gravity.RIGHT);
	fullscreenParams.setMargins(0, 0, dp(9), dp(9));
	screen.addView(playerFullscreen, fullscreenParams);
	playbackBadge = label("●  در حال پخش", 12, 0xFFFFFFFF);
	playbackBadge.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	playbackBadge.setBackground(panelShape(0xD59D3038, 9, 0));
	playbackBadge.setPadding(dp(9), dp(3), dp(9), dp(3));
	playbackBadge.setVisibility(View.GONE);
	FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
	badgeParams.setMargins(0, dp(10), dp(10), 0);
	screen.addView(playbackBadge, badgeParams);

	details = column();
	details.setPadding(dp(14), dp(8), dp(14), 0);
	title = label("کانالی انتخاب نشده", 20, TEXT);
	title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	title.setGravity(Gravity.CENTER);
	title.setMaxLines(2);
	details.addView(title);
	body.addView(details);

	controls = column();
	controls.setPadding(dp(12), 0, dp(12), dp(4));
	seek = new SeekBar(this);
	// Progress is in thousandths of the media length, matching LibVLC's 0–1 position scale.
	seek.setMax(1000);
	seek.setEnabled(false);
	seek.setContentDescription("موقعیت پخش");
	seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		public void onStartTrackingTouch(SeekBar bar) { dragging = true; }
		public void onProgressChanged(SeekBar bar, int value, boolean user) {}
		// On release the thumb position becomes a fraction, for example 250 gives 0.25; it is
		// applied on the playback thread only if the media is seekable at that moment.
		public void onStopTrackingTouch(SeekBar bar) {
			dragging = false;
			float target = bar.getProgress() / 1000f;
			withPlayer(ready -> { if (ready.isSeekable()) ready.setPosition(target); });
		}
	});
	controls.addView(seek, new LinearLayout.LayoutParams(MATCH_PARENT, dp(27)));
	seek.setProgressTintList(ColorStateList.valueOf(GOLD));
	seek.setThumbTintList(ColorStateList.valueOf(GOLD));
	time = label("", 12, MUTED);
	time.setGravity(Gravity.CENTER);
	controls.addView(time);
	// Both stay hidden until the ticker finds media with a positive length.
	seek.setVisibility(View.GONE);
	time.setVisibility(View.GONE);

	LinearLayout transport = new LinearLayout(this);
	transport.setGravity(Gravity.CENTER);
	transport.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
	addTransportButton(transport, "⏮︎", "کانال قبلی", false, () -> switchChannel(-1));
	toggle = addTransportButton(transport, "▶", "پخش", true, () -> {
		// Pause and resume happen in place only when the current channel has no admin lock, needs
		// no local unlock and the lock shade is hidden; otherwise `play(current)` runs so the lock
		// dialog or password prompt appears.
		if (!canPlay() || player == null || current == null || appLocked || !allowedInMode(current)) return;
		if (!managerLocked(current) && !needsLocalUnlock(current) && !restrictedShade.isShown()) {
			withPlayer(ready -> { if (ready.isPlaying()) ready.pause(); else ready.play(); });
			return;
		}
		play(current);
	});
	addTransportButton(transport, "⏭︎", "کانال بعدی", false, () -> switchChannel(1));
	controls.addView(transport);
	LinearLayout actions = new LinearLayout(this);
	actions.setGravity(Gravity.CENTER);
	favorite = action(actions, "☆", this::toggleFavorite);
	favorite.setTextSize(20);
	favorite.setContentDescription("افزودن یا حذف از علاقه‌مندی‌ها");
	action(actions, "تلاش دوباره", () -> { if (current != null) play(current); });
	fullscreen = action(actions, "خروج از تمام‌صفحه", this::chooseFullscreen);
	fullscreen.setVisibility(View.GONE);
	controls.addView(actions);
	LinearLayout recordingActions = new LinearLayout(this);
	recordingActions.setGravity(Gravity.CENTER);
	recordButton = action(recordingActions, "● ضبط", this::toggleRecording);
	recordButton.setContentDescription("شروع یا توقف ضبط کانال");
	// The recordings list stays closed while the app is locked, in kids mode or blocked.
	action(recordingActions, "ضبط‌ها", () -> { if (!appLocked && !kidsMode && !blocked) Recordings.show(this); });
	controls.addView(recordingActions);
	body.addView(controls);

	// Created before either list, because both `channelList` calls attach this same adapter.
	adapter = new ChannelAdapter();
	buildInlineChannels(body);
	// Needs `inlineChannels`, `playerFullscreen` and `fullscreen`, all built just above.
	applyPlaybackLayout();
	buildDrawer();

	splash = new FrameLayout(this);
	splash.setBackgroundColor(NAVY);
	ImageView splashImage = new ImageView(this);
	splashImage.setImageResource(R.drawable.splash);
	splashImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
	splash.addView(splashImage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
	ProgressBar splashLoading = new ProgressBar(this);
	FrameLayout.LayoutParams splashLoadingParams = new FrameLayout.LayoutParams(dp(36), dp(36), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	splashLoadingParams.bottomMargin = dp(32);
	splash.addView(splashLoading, splashLoadingParams);
	// Added last so it sits on top, and clickable so it swallows touches until `hideSplash`
	// removes it.
	splash.setClickable(true);
	root.addView(splash, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
}

private void buildDrawer() {
	drawer = new FrameLayout(this);
	drawer.setBackgroundColor(0x99000000);
	// Tapping the dim area closes the drawer; the panel is clickable, so taps inside it do not
	// reach this listener.
	drawer.setOnClickListener(click -> closeDrawer());
	drawerPanel = column();
	drawerPanel.setBackground(panelShape(PANEL, 18, OUTLINE));
	drawerPanel.setElevation(dp(12));
	drawerPanel.setClickable(true);
	drawerPanel.setPadding(dp(12), dp(10), dp(12), dp(6));
	FrameLayout.LayoutParams drawerParams = new FrameLayout.LayoutParams(drawerWidth(), MATCH_PARENT, Gravity.LEFT);
	drawer.addView(drawerPanel, drawerParams);

	LinearLayout top = new LinearLayout(this);
	Button close = button("بستن");
	close.setOnClickListener(click -> closeDrawer());
	top.addView(close);
	drawerHeading = label("کانال‌ها", 23, GOLD);
	drawerHeading.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
	top.addView(drawerHeading, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
	drawerPanel.addView(top);

	sourceLabel = label("فهرستی بارگذاری نشده", 13, MUTED);
	sourceLabel.setGravity(Gravity.END);
	drawerPanel.addView(sourceLabel);

	LinearLayout sourceActions = new LinearLayout(this);
	importFileButton = action(sourceActions, "فایل", this::pickFile);
	importUrlButton = action(sourceActions, "نشانی", this::enterUrl);
	refreshButton = action(sourceActions, "سرور", this::refreshServer);
	drawerPanel.addView(sourceActions);

	search = new EditText(this);
	search.setSingleLine(true);
	search.setHint("جست‌وجوی کانال");
	search.setTextColor(TEXT);
	search.setHintTextColor(MUTED);
	search.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	search.setBackground(panelShape(NAVY, 12, OUTLINE));
	search.setPadding(dp(12), dp(8), dp(12), dp(8));
	// Every keystroke re-runs `filter`, including the programmatic `setText("")` calls elsewhere.
	search.addTextChangedListener(new TextWatcher() {
		public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
		public void onTextChanged(CharSequence text, int start, int before, int count) { filter(); }
		public void afterTextChanged(Editable value) {}
	});
	drawerPanel.addView(search);

	groupButton = button("گروه‌ها");
	groupButton.setOnClickListener(click -> chooseGroup());
	drawerPanel.addView(groupButton);

	ListView list = channelList(true);
	drawerPanel.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
	// Added to `root` before the splash exists, so the splash covers it; `closeDrawer` hides it
	// straight away.
	root.addView(drawer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
	closeDrawer();
}

private float swipeStartX, swipeStartY;
// A long horizontal swipe changes channel; a short tap counts as a click.
private boolean handlePlaybackGesture(View view, MotionEvent event) {
	switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN -> {
			swipeStartX = event.getX();
			swipeStartY = event.getY();
			return true;
		}
		case MotionEvent.ACTION_UP -> {
			float horizontal = event.getX() - swipeStartX;
			float vertical = event.getY() - swipeStartY;
			// A swipe needs at least 64 dp of horizontal travel and more than 1.5 times as much
			// horizontal as vertical travel; 100 dp right and 30 dp down moves to the previous
			// channel (-1). A tap must stay within 12 dp on both axes, and any movement between
			// those limits is ignored.
			if (Math.abs(horizontal) >= dp(64) && Math.abs(horizontal) > Math.abs(vertical) * 1.5f) {
				switchChannel(horizontal > 0 ? -1 : 1);
			} else if (Math.abs(horizontal) < dp(12) && Math.abs(vertical) < dp(12)) {
				view.performClick();
			}
			return true;
		}
		// Returning true for every other action keeps this view as the touch target, so ACTION_UP
		// arrives here.
		default -> { return true; }
	}
}

private void switchChannel(int direction) {
	if (visible.isEmpty()) {
		notifyUser("فهرست کانال‌ها خالی است.");
		return;
	}
	// With no current channel in `visible`, +1 starts at the first row and -1 at the last. The
	// ends do not wrap: +1 on the last row gives `size`, which fails the range check.
	int currentIndex = visible.indexOf(current);
	int next = currentIndex < 0 ? (direction > 0 ? 0 : visible.size() - 1) : currentIndex + direction;
	if (next >= 0 && next < visible.size()) play(visible.get(next));
}

private int drawerWidth() {
	// Uses the smaller of 385 dp and 91% of the screen width; on a 360 px wide screen at density
	// 1, that is min(385, 328) = 328 px.
	int screenWidth = getResources().getDisplayMetrics().widthPixels;
	return Math.min(dp(385), Math.round(screenWidth * 0.91f));
}

@Override public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	// Recomputes the drawer width and the player layout for the new screen size and orientation.
	drawerPanel.getLayoutParams().width = drawerWidth();
	drawerPanel.requestLayout();
	applyPlaybackLayout();
}

private void openDrawer() { drawer.setVisibility(View.VISIBLE); }

private void closeDrawer() {
	// Hides the soft keyboard and drops focus from the search field before hiding the drawer.
	if (search != null) {
		InputMethodManager input = getSystemService(InputMethodManager.class);
		if (input != null) input.hideSoftInputFromWindow(search.getWindowToken(), 0);
		search.clearFocus();
	}
	drawer.setVisibility(View.GONE);
}

private void buildInlineChannels(LinearLayout parent) {
	inlineChannels = column();
	inlineChannels.setPadding(dp(12), dp(5), dp(12), dp(4));
	LinearLayout top = new LinearLayout(this);
	top.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
	top.setGravity(Gravity.CENTER_VERTICAL);
	inlineHeading = label("کانال‌ها", 21, TEXT);
	inlineHeading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	top.addView(inlineHeading, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
	channelCount = label("", 12, MUTED);
	top.addView(channelCount);
	inlineChannels.addView(top);

	HorizontalScrollView categoryScroll = new HorizontalScrollView(this);
	categoryScroll.setHorizontalScrollBarEnabled(false);
	categoryScroll.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
	categoryRail = new LinearLayout(this);
	categoryRail.setPadding(0, dp(3), 0, dp(3));
	categoryScroll.addView(categoryRail, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
	inlineChannels.addView(categoryScroll);

	ListView list = channelList(false);
	listEmpty = label("فهرست کانال‌ها هنوز آماده نیست.", 14, MUTED);
	listEmpty.setGravity(Gravity.CENTER);
	listEmpty.setPadding(dp(10), dp(5), dp(10), dp(5));
	FrameLayout listHolder = new FrameLayout(this);
	listHolder.addView(list, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
	listHolder.addView(listEmpty, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
	// The empty view appears whenever `visible` is empty; `filter` sets its text.
	list.setEmptyView(listEmpty);
	inlineChannels.addView(listHolder, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
	parent.addView(inlineChannels, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
}

private ListView channelList(boolean shouldCloseAfterSelection) {
	ListView list = new ListView(this);
	list.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
	list.setDivider(null);
	list.setDividerHeight(0);
	list.setItemsCanFocus(false);
	list.setAdapter(adapter);
	// Index is checked against `visible`, which `filter` may have changed since the row was drawn;
	// only the drawer's list closes the drawer after a pick.
	list.setOnItemClickListener((source, item, index, id) -> {
		if (index >= 0 && index < visible.size()) {
			if (shouldCloseAfterSelection) closeDrawer();
			play(visible.get(index));
		}
	});
	return list;
}

// The inline channel list is shown only in tall portrait layouts outside fullscreen.
private void applyPlaybackLayout() {
	Configuration configuration = getResources().getConfiguration();
	// A portrait screen under 470 dp tall is treated as landscape, which hides the inline list.
	boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
			|| configuration.screenHeightDp < 470;
	boolean inline = !full && !landscape;
	inlineChannels.setVisibility(inline ? View.VISIBLE : View.GONE);
	playerFullscreen.setVisibility(full ? View.GONE : View.VISIBLE);
	fullscreen.setVisibility(full ? View.VISIBLE : View.GONE);

	LinearLayout.LayoutParams playerParams = (LinearLayout.LayoutParams) screen.getLayoutParams();
	int inset = full ? 0 : dp(12);
	playerParams.setMargins(inset, 0, inset, 0);
	playerParams.weight = inline ? 0 : 1;
	if (inline) {
		// Inline height is the 16:9 height of the width minus 24 dp, capped by the screen height
		// minus 310 dp; at 360×740 dp that gives min(336×9/16 = 189, 430) = 189 dp.
		int availableWidth = configuration.screenWidthDp - 24;
		int availableHeight = configuration.screenHeightDp - 310;
		int height = Math.min(availableWidth * 9 / 16, Math.max(126, availableHeight));
		playerParams.height = dp(height);
	} else {
		// Height 0 with weight 1 lets the player take all the space the hidden list leaves.
		playerParams.height = 0;
	}
	screen.setLayoutParams(playerParams);
	screen.setBackground(panelShape(full ? 0xFF000000 : PLAYER_SURFACE, full ? 0 : 18,
			full ? 0 : OUTLINE));
	screen.setClipToOutline(!full);
}

private void populateCategoryRail() {
	categoryRail.removeAllViews();
	// Kids mode shows a single chip tagged `ALL`, since `filter` already narrows the channels to
	// the kids category.
	if (kidsMode) {
		addCategoryChip("کودکان", ALL);
		updateCategoryRail();
		return;
	}
	addCategoryChip("همه", ALL);
	for (String name : categoryNames()) addCategoryChip(name, name);
	addCategoryChip("علاقه‌مندی‌ها", FAVORITES);
	updateCategoryRail();
}

private void addCategoryChip(String label, String id) {
	Button chip = button(label);
	// The tag holds the group id, which for the "all" and favorites chips differs from the text
	// shown.
	chip.setTag(id);
	chip.setSingleLine();
	chip.setMaxWidth(dp(158));
	chip.setEllipsize(TextUtils.TruncateAt.END);
	chip.setPadding(dp(12), 0, dp(12), 0);
	chip.setOnClickListener(click -> { group = id; filter(); });
	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(44));
	params.setMarginEnd(dp(6));
	categoryRail.addView(chip, params);
}

private void updateCategoryRail() {
	for (int index = 0; index < categoryRail.getChildCount(); index++) {
		Button chip = (Button) categoryRail.getChildAt(index);
		// A chip is highlighted when its tag equals `group`; the accent is mint in kids mode and
		// gold otherwise.
		boolean selected = group.equals(chip.getTag());
		chip.setSelected(selected);
		chip.setTextColor(selected ? NAVY : TEXT);
		chip.setBackground(rippleSurface(selected ? (kidsMode ? KIDS_MINT : GOLD) : PANEL, 14, selected ? 0 : OUTLINE));
	}
}

private Set<String> categoryNames() {
	// A sorted union of server categories and the groups actually used by channels, minus the
	// empty group and the two sentinels.
	Set<String> names = new TreeSet<>(serverCategories);
	for (Playlists.Channel channel : channels) names.add(channel.group());
	names.remove("");
	names.remove(ALL);
	names.remove(FAVORITES);
	return names;
}

private void chooseGroup() {
	if (kidsMode) return;
	List<String> groups = new ArrayList<>(Arrays.asList(ALL, FAVORITES));
	groups.addAll(categoryNames());
	new AlertDialog.Builder(this).setTitle("گروه‌ها")
		.setSingleChoiceItems(groups.toArray(new String[0]), groups.indexOf(group), (dialog, value) -> {
			group = groups.get(value); filter(); dialog.dismiss();
		}).show();
}

private void filter() {
	// Matching is a case-insensitive substring test on the channel name, so an empty query matches
	// every channel; the mode check comes first, then group, then name.
	String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
	visible.clear(); visibleNumbers.clear();
	for (int index = 0; index < channels.size(); index++) {
		Playlists.Channel channel = channels.get(index);
		if (!allowedInMode(channel)) continue;
		boolean favoriteChannel = favorites.contains(channel.url());
		boolean selectedGroup = ALL.equals(group)
				|| (FAVORITES.equals(group) ? favoriteChannel : group.equals(channel.group()));
		if (selectedGroup && channel.name().toLowerCase(Locale.ROOT).contains(query)) {
			visible.add(channel);
			visibleNumbers.add(index + 1);
		}
	}
	adapter.notifyDataSetChanged();
	updateCategoryRail();
	channelCount.setText(channelFormat.format(visible.size()) + " کانال");
	// The "not ready yet" text shows only before any channels or server catalog exist; otherwise
	// an empty list means the filter removed everything.
	listEmpty.setText(channels.isEmpty() && !hasServerCatalog
			? "فهرست کانال‌ها هنوز آماده نیست."
			: "کانالی با این فیلتر پیدا نشد.");
}

/**
 * A row view that the adapter recycles through `convertView`, so `bind` must reset every field it
 * sets.
 */
private final class ChannelRow extends LinearLayout {
	private final LinearLayout card;
	private final TextView glyph;
	private final TextView name;
	private final TextView meta;
	private final Button star;
	ChannelRow() {
		super(MainActivity.this);
		setPadding(0, dp(3), 0, dp(3));
		card = new LinearLayout(MainActivity.this);
		card.setGravity(Gravity.CENTER_VERTICAL);
		card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		card.setPadding(dp(8), dp(6), dp(6), dp(6));
		addView(card, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

		glyph = label("▶", 18, GOLD);
		glyph.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams glyphParams = new LinearLayout.LayoutParams(dp(52), dp(40));
		glyphParams.setMarginEnd(dp(10));
		card.addView(glyph, glyphParams);

		LinearLayout texts = column();
		name = label("", 15, TEXT);
		name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		name.setSingleLine(true);
		name.setEllipsize(TextUtils.TruncateAt.END);
		meta = label("", 12, MUTED);
		meta.setSingleLine(true);
		meta.setEllipsize(TextUtils.TruncateAt.END);
		texts.addView(name);
		texts.addView(meta);
		card.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

		star = button("☆");
		star.setFocusable(false);
		star.setTextSize(22);
		card.addView(star, new LinearLayout.LayoutParams(dp(44), dp(44)));
	}

	void bind(Playlists.Channel channel, int number) {
		boolean selected = channel.equals(current);
		boolean favoriteChannel = favorites.contains(channel.url());
		int accent = kidsMode ? KIDS_MINT : GOLD;
		card.setBackground(rippleSurface(selected ? PANEL : ROW_SURFACE, 14, selected ? accent : 0));

		// The lock glyph marks admin and local locks alike, and stays even after the user unlocks
		// the channel for the session.
		boolean protectedChannel = isMarked(channel);
		glyph.setBackground(panelShape(selected ? 0xFF304761 : (kidsMode ? 0xFF204340 : 0xFF22344D), 9, 0));
		glyph.setTextColor(accent);
		glyph.setText(protectedChannel ? "🔒" : "▸");
		glyph.setContentDescription(protectedChannel ? "قفل‌شده" : null);
		name.setText(channel.name());
		String itemNumber = channelFormat.format(number);
		meta.setText(channel.group().isEmpty() ? itemNumber : itemNumber + "  ·  " + channel.group());
		star.setText(favoriteChannel ? "★" : "☆");
		star.setTextColor(favoriteChannel ? accent : MUTED);
		star.setContentDescription(favoriteChannel ? "حذف از علاقه‌مندی‌ها: " + channel.name() : "افزودن به علاقه‌مندی‌ها: " + channel.name());
		star.setBackground(rippleSurface(selected ? 0xFF243650 : ROW_SURFACE, 12, 0));
		// The listener is replaced on each bind because a recycled row may now show a different
		// channel.
		star.setOnClickListener(click -> toggleFavorite(channel));
	}
}

private final class ChannelAdapter extends BaseAdapter {
	@Override public int getCount() { return visible.size(); }
	@Override public Playlists.Channel getItem(int index) { return visible.get(index); }
	/**
	 * Row ids are the 1-based catalog numbers, not positions in `visible`.
	 */
	@Override public long getItemId(int index) { return visibleNumbers.get(index); }
	@Override public View getView(int index, View row, ViewGroup parent) {
		ChannelRow channelRow = row instanceof ChannelRow ? (ChannelRow) row : new ChannelRow();
		channelRow.bind(getItem(index), visibleNumbers.get(index));
		return channelRow;
	}
}

private void toggleFavorite() {
	if (current != null) toggleFavorite(current);
}

private void toggleFavorite(Playlists.Channel channel) {
	if (appLocked || !allowedInMode(channel)) return;
	// Favorites are keyed by URL; `remove` returns false when the URL was absent, and the URL is
	// then added.
	if (!favorites.remove(channel.url())) favorites.add(channel.url());
	prefs.edit().putStringSet("favorites", new HashSet<>(favorites)).apply();
	// The detail star updates only when the toggled channel is the one playing; the list stars
	// update through `filter`.
	if (channel.equals(current)) favorite.setText(favorites.contains(channel.url()) ? "★" : "☆");
	filter();
}

private void toggleRecording() {
	// While a recording runs, the button stops it whatever the lock or mode state.
	if (RecordingService.busy()) {
		RecordingService.stop(this);
		return;
	}
	// Recording needs an unlocked channel whose video is actually on screen; `showingVideoFrame`
	// turns true only after a Playing event.
	if (appLocked || blocked || kidsMode || current == null || player == null
			|| !showingVideoFrame || managerLocked(current) || needsLocalUnlock(current)) {
		notifyUser("ابتدا یک کانال مجاز را پخش کنید.");
		return;
	}
	// With no folder chosen yet, recording settings open instead of starting.
	if (Recordings.folder(this).isEmpty()) {
		Recordings.settings(this);
		return;
	}
	RecordingService.start(this, player, playback, current.name());
}

private Playlists.Channel current;
private boolean showingVideoFrame;
// Polls the player off the main thread and reschedules itself after each UI update.
private final Runnable ticker = new Runnable() { @Override public void run() {
	MediaPlayer ticking = player;
	if (ticking != null && !playbackClosed) {
		// The generation is captured here, so progress read for a channel that was replaced
		// meanwhile is not shown; the recording label and the subscription tick still update.
		int generation = playbackGeneration;
		playback.execute(() -> {
			if (playbackClosed) return;
			long totalTime = ticking.getLength();
			// Media reporting no positive length gets neither a seek bar nor a time display;
			// position is scaled to the seek bar's 0–1000 range.
			boolean seekable = totalTime > 0 && ticking.isSeekable();
			int progress = seekable ? Math.round(ticking.getPosition() * 1000f) : 0;
			long currentTime = totalTime > 0 ? ticking.getTime() : 0;
			main.post(() -> {
				if (playbackClosed) return;
				if (subscriptions != null) {
					subscriptions.tick();
					// With a server catalog, an expired subscription for the playing stream shuts
					// it behind the lock shade within one tick.
					if (current != null && hasServerCatalog && subscriptions.expired(streamFingerprint(current))) protectCurrent();
				}
				recordButton.setText(RecordingService.label());
				recordButton.setTextColor(RecordingService.busy() ? 0xFFFF5F64 : GOLD);
				if (isCurrentPlayback(generation)) {
					seek.setEnabled(seekable);
					seek.setVisibility(seekable ? View.VISIBLE : View.GONE);
					time.setVisibility(totalTime <= 0 ? View.GONE : View.VISIBLE);
					if (!dragging) seek.setProgress(progress);
					time.setText(totalTime > 0 ? formatTime(currentTime) + " / " + formatTime(totalTime) : "");
				}
				// The next tick is scheduled only after this UI update, so ticks never overlap,
				// and the chain ends once `playbackClosed` is set.
				main.postDelayed(this, 700);
			});
		});
	}
}};

private void play(Playlists.Channel item) {
	// An active recording blocks switching; the dialog offers to stop it instead.
	if (RecordingService.busy()) {
		new AlertDialog.Builder(this).setTitle("ضبط در حال انجام است")
				.setMessage("برای تعویض کانال ابتدا ضبط را متوقف کنید. پس از ذخیرهٔ فایل می‌توانید کانال را عوض کنید.")
				.setPositiveButton("توقف ضبط", (dialog, which) -> RecordingService.stop(this))
				.setNegativeButton("ادامهٔ ضبط", null).show();
		return;
	}
	if (!canPlay() || player == null || appLocked || !allowedInMode(item)) return;
	// Admin-locked or expired channels never play and offer subscription packages for this stream
	// and group.
	if (managerLocked(item)) {
		new AlertDialog.Builder(this).setTitle("🔒 دسترسی این کانال بسته است")
				.setMessage("برای درخواست یا تمدید اشتراک، بسته‌ها را ببینید یا به مدیر تیکت بفرستید.")
				.setPositiveButton("بسته‌های اشتراک", (dialog, which) -> subscriptions.openFor(
						streamFingerprint(item), fingerprint(item.group())))
				.setNeutralButton("تیکت پشتیبانی", (dialog, which) -> subscriptions.open())
				.setNegativeButton("بستن", null).show();
		return;
	}
	if (needsLocalUnlock(item)) {
		// After a correct password, the group and stream are marked verified and `play` runs
		// again, this time passing the local-lock check.
		askPassword("باز کردن کانال", true, () -> {
			verifiedGroups.add(fingerprint(item.group()));
			verifiedStreams.add(streamFingerprint(item));
			play(item);
		});
		return;
	}
	restrictedShade.setVisibility(View.GONE);
	// Hiding the frame first also stops any recording tied to the previous channel.
	setVideoFrameVisible(false);
	current = item;
	setPlayingControl(false);
	adapter.notifyDataSetChanged();
	title.setText(item.name());
	favorite.setText(favorites.contains(item.url()) ? "★" : "☆");
	status.setVisibility(View.VISIBLE);
	status.setText("در حال اتصال به کانال…");
	loading.setVisibility(View.VISIBLE);
	// Taking a new generation cancels any earlier start still queued and makes the ticker and
	// events of the old channel ignore themselves.
	int generation = ++playbackGeneration;
	// Copies are captured because `onDestroy` nulls the fields while this task may still be
	// queued.
	MediaPlayer selectedPlayer = player;
	LibVLC playbackEngine = engine;
	int mediaCache = networkCacheMs();
	seek.setEnabled(false);
	seek.setProgress(0);
	time.setText("");
	playback.execute(() -> {
		if (!isCurrentPlayback(generation)) return;
		try {
			// The listener is removed before `stop`, so the old media's events cannot reach the
			// UI; the generation is rechecked after `stop` because a newer request may have come
			// in meanwhile.
			selectedPlayer.setEventListener(null);
			selectedPlayer.stop();
			if (!isCurrentPlayback(generation)) return;
			Media media = new Media(playbackEngine, Uri.parse(item.url()));
			try {
				// Hardware decoding is switched off for every medium.
				media.setHWDecoderEnabled(false, false);
				// The buffer option applies only to URLs that `Playlists.stream` accepts; with
				// 6000 stored, the option is ":network-caching=6000".
				if (Playlists.stream(item.url())) media.addOption(":network-caching=" + mediaCache);
				selectedPlayer.setMedia(media);
			} finally {
				media.release();
			}
			if (!isCurrentPlayback(generation)) return;
			// Events go to `RecordingService` on the thread that delivers them, and reach the UI
			// only while this generation is still current.
			selectedPlayer.setEventListener(event -> {
				RecordingService.event(event);
				main.post(() -> { if (isCurrentPlayback(generation)) playerEvent(event); });
			});
			selectedPlayer.play();
		} catch (RuntimeException exception) {
			Log.w("Welreren", "Playback could not start", exception);
			main.post(() -> { if (isCurrentPlayback(generation)) showPlaybackError(); });
		}
	});
}

private boolean isCurrentPlayback(int generation) { return !playbackClosed && generation == playbackGeneration; }
private interface PlayerCommand { void run(MediaPlayer player); }
/**
 * Captures the player and the generation at call time; the command is skipped if a newer play or
 * forced stop happened before it ran. Callers that want a stop to survive bump
 * `playbackGeneration` first.
 */
private void withPlayer(PlayerCommand command) {
	MediaPlayer selectedPlayer = player;
	int generation = playbackGeneration;
	if (selectedPlayer == null || playbackClosed) return;
	playback.execute(() -> { if (isCurrentPlayback(generation)) command.run(selectedPlayer); });
}

private void showPlaybackError() {
	setVideoFrameVisible(false);
	status.setText("پخش انجام نشد. نشانی و اتصال را بررسی کنید.");
	status.setVisibility(View.VISIBLE);
	loading.setVisibility(View.GONE);
	setPlayingControl(false);
	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
}

private void playerEvent(MediaPlayer.Event event) {
	switch (event.type) {
		// The spinner shows while buffering is below 99%.
		case MediaPlayer.Event.Buffering -> loading.setVisibility(event.getBuffering() < 99 ? View.VISIBLE : View.GONE);
		// Only a Playing event marks the frame visible, turns on the badge and keeps the screen
		// awake; the pause and error paths clear the flag again.
		case MediaPlayer.Event.Playing -> {
			setVideoFrameVisible(true);
			status.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);
			setPlayingControl(true);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		case MediaPlayer.Event.EndReached -> {
			setVideoFrameVisible(false);
			status.setText("پخش پایان یافت.");
			status.setVisibility(View.VISIBLE);
			loading.setVisibility(View.GONE);
			setPlayingControl(false);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		case MediaPlayer.Event.EncounteredError -> showPlaybackError();
		case MediaPlayer.Event.Paused -> {
			setPlayingControl(false);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		default -> {}
	}
}

private String formatTime(long milliseconds) {
	// Negative values clamp to zero; 3,725,000 ms is 3725 s, shown as "1:02:05".
	long seconds = Math.max(0, milliseconds / 1000);
	return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
}

private void chooseFullscreen() {
	// Leaving fullscreen gives orientation back to the system; entering it asks portrait or
	// landscape, and the sensor variants still allow either side of that orientation.
	if (full) setFullscreen(false, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	else new AlertDialog.Builder(this).setTitle("جهت تمام‌صفحه")
		.setItems(new String[] { "عمودی", "افقی" }, (dialog, orientation) -> setFullscreen(true,
			orientation == 0 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
			: ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
		).setNegativeButton("لغو", null).show();
}

private void setFullscreen(boolean enabled, int orientation) {
	full = enabled;
	// Header, details and controls are hidden, then the layout is recomputed before the
	// orientation request.
	header.setVisibility(full ? View.GONE : View.VISIBLE);
	details.setVisibility(full ? View.GONE : View.VISIBLE);
	controls.setVisibility(full ? View.GONE : View.VISIBLE);
	applyPlaybackLayout();
	setRequestedOrientation(orientation);
	// Android 11+ hides the bars through the insets controller and lets a swipe reveal them for a
	// moment; older versions use the immersive-sticky flags.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
		WindowInsetsController controller = getWindow().getInsetsController();
		if (controller != null) {
			if (full) {
				controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
				controller.hide(WindowInsets.Type.systemBars());
			} else controller.show(WindowInsets.Type.systemBars());
		}
	} else getWindow().getDecorView().setSystemUiVisibility(full ? View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_VISIBLE);
}

private void pickFile() {
	if (kidsMode) return;
	// Request code 10 is matched in `onActivityResult`; imports are ignored in kids mode.
	Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT); picker.addCategory(Intent.CATEGORY_OPENABLE); picker.setType("*/*"); startActivityForResult(picker, 10); }
@Override protected void onActivityResult(int request, int result, Intent data) {
	super.onActivityResult(request, result, data);
	// `Subscriptions` gets the first chance to claim a result, then recording-folder picks, then
	// playlist files.
	if (subscriptions != null && subscriptions.activityResult(request, result, data)) return;
	// Results for PICK_FOLDER are recording-folder choices. They are applied only outside kids mode
	// and the launch lock.
	if (request == Recordings.PICK_FOLDER) {
		if (!kidsMode && !appLocked && result == RESULT_OK && data != null)
			Recordings.confirmFolder(this, data);
		return;
	}
	if (kidsMode || request != 10 || result != RESULT_OK || data == null || data.getData() == null) return;
	Uri uri = data.getData(); load("فایل دستگاه", false, () -> {
		// Reads at most 5 MiB of the picked file.
		String body = Playlists.read(getContentResolver().openInputStream(uri), 5 * 1024 * 1024);
		// A non-HLS file is parsed as a playlist. An HLS file is validated, written to a temporary
		// `.m3u8` in the cache folder and offered as one channel pointing at that file.
		if (!Playlists.hls(body)) return Playlists.parse(body, null);
		Playlists.validateLocalHls(body);
		File local = File.createTempFile("stream-", ".m3u8", getCacheDir());
		try (FileOutputStream output = new FileOutputStream(local)) { output.write(body.getBytes(StandardCharsets.UTF_8)); }
		return Collections.singletonList(new Playlists.Channel("پخش HLS از فایل", "HLS", Uri.fromFile(local).toString()));
	});
}

private void enterUrl() {
	if (kidsMode) return;
	textDialog("نشانی فهرست یا پخش", "https://…", "", value -> {
	// Exceptions thrown here are caught by `textDialog`, which keeps the dialog open with an
	// error.
	if (!Playlists.stream(value)) throw new IllegalArgumentException("نشانی پخش معتبر نیست.");
	String path = Uri.parse(value).getPath();
	// Only paths ending in `.m3u` or `.m3u8`, case-insensitive (for example "/live/list.M3U8"),
	// are downloaded; any other valid URL becomes one channel.
	boolean playlist = path != null && path.toLowerCase(Locale.ROOT).matches(".*\\.m3u8?");
	load("نشانی اینترنتی", false, () -> {
		if (!playlist) return Collections.singletonList(new Playlists.Channel("پخش اینترنتی", "", value));
		String body = Playlists.request(value);
		// If the downloaded body is itself HLS, the URL plays directly; otherwise it is parsed as
		// a playlist with the URL as base.
		return Playlists.hls(body) ? Collections.singletonList(new Playlists.Channel("پخش HLS", "HLS", value))
		: Playlists.parse(body, value); }); });
}

private void settings() {
	// Kids mode has its own menu: refresh, or leave kids mode after the password.
	if (kidsMode) {
		new AlertDialog.Builder(this).setTitle("تنظیمات حالت کودک")
			.setItems(new String[] { "تازه‌سازی کانال‌های کودک", "خروج از حالت کودک" }, (dialog, item) -> {
				if (item == 0) refreshServer();
				else askPassword("رمز خروج از حالت کودک", true, () -> changeKidsMode(false));
			}).setNegativeButton("بستن", null).show();
		return;
	}
	String[] menu = { "بافر شبکه (" + (networkCacheMs() / 1000) + " ثانیه)", "بررسی به‌روزرسانی", "باز کردن فهرست کانال‌ها", "مدیریت اعلان‌ها", "شناسهٔ نصب", "رمز و قفل‌ها", "فعال کردن حالت کودک", "تنظیمات ضبط و مسیر ذخیره", "فایل‌های ضبط‌شده", "اشتراک من و تیکت پشتیبانی" };
	new AlertDialog.Builder(this).setTitle("تنظیمات · 1.1.42").setItems(menu, (dialog, item) -> {
		// Case numbers are positions in `menu`, so reordering the array needs the same change
		// here.
		switch (item) {
			case 0 -> chooseNetworkCache();
			case 1 -> checkUpdate(true);
			case 2 -> openDrawer();
			case 3 -> announcementSettings();
			case 4 -> new AlertDialog.Builder(this).setTitle("شناسهٔ نصب")
				.setMessage(installationId.substring(0, 10) + "\n\nمدل دستگاه و اطلاعات اتصال هنگام باز بودن برنامه برای نمایش در پنل مدیریت ثبت می‌شوند.")
				.setPositiveButton("بستن", null).show();
			case 5 -> lockSettings();
			case 6 -> offerKidsMode();
			case 7 -> Recordings.settings(this);
			case 8 -> Recordings.show(this);
			case 9 -> subscriptions.open();
		}
	}).show();
}

// Arabic yeh and kaf are folded into their Persian forms before comparing.
private static boolean isKidsCategory(String category) {
	// "Kids " becomes "kids" and matches; names are compared whole, so a longer name containing
	// the word does not match.
	String normalized = category.trim().toLowerCase(Locale.ROOT)
			.replace('\u064a', '\u06cc').replace('\u0643', '\u06a9');
	return "kids".equals(normalized) || "کودکان".equals(normalized) || "کودک".equals(normalized);
}

private boolean allowedInMode(Playlists.Channel item) {
	// With `&&` binding tighter than `||`, kids mode shows a channel only from a server catalog
	// and only in a kids category, so local imports show nothing.
	return !kidsMode || hasServerCatalog && isKidsCategory(item.group());
}

private void offerKidsMode() {
	if (kidsMode || appLocked) return;
	new AlertDialog.Builder(this).setTitle("حالت کودک Welreren")
			.setMessage("فقط کانال‌های دستهٔ کودک نشان داده می‌شوند. برای خروج، رمز برنامه لازم است.")
			.setNegativeButton("لغو", null)
			.setPositiveButton("فعال کردن", (dialog, which) -> {
				// Kids mode needs a password to exit; if none exists, one is created first,
				// without turning on the launch lock.
				if (prefs.contains(PASSWORD_HASH)) changeKidsMode(true);
				else setLocalPassword(false, () -> changeKidsMode(true));
			}).show();
}

private void changeKidsMode(boolean enabled) {
	prefs.edit().putBoolean(KIDS_MODE, enabled).apply();
	kidsMode = enabled;
	// All three generations are bumped, so pending catalog loads, update prompts and playback
	// starts are dropped; the stop is queued after the bump so it still runs.
	loadGeneration++;
	updateGeneration++;
	playbackGeneration++;
	withPlayer(MediaPlayer::stop);
	current = null;
	setVideoFrameVisible(false);
	restrictedShade.setText(enabled ? "کانال‌های کودک را از منو باز کن." : "یک کانال را از فهرست انتخاب کن.");
	restrictedShade.setVisibility(View.VISIBLE);
	loading.setVisibility(View.GONE);
	takeIdlePlaybackState();
	verifiedGroups.clear();
	verifiedStreams.clear();
	group = ALL;
	search.setText("");
	renderKidsMode();
	filter();
	// Entering kids mode without a server catalog triggers a server load, which opens the list
	// itself. Otherwise the drawer opens only when the inline list is hidden.
	if (enabled && !hasServerCatalog && !server.isEmpty()) loadServer(false);
	else if (inlineChannels.isShown()) closeDrawer();
	else openDrawer();
}

private void takeIdlePlaybackState() {
	seek.setEnabled(false);
	seek.setProgress(0);
	time.setText("");
	title.setText(kidsMode ? "کانال‌های کودک" : "کانالی انتخاب نشده");
	favorite.setText("☆");
	setPlayingControl(false);
	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
}

private void renderKidsMode() {
	kidsButton.setText(kidsMode ? "کودک فعال" : "حالت کودک");
	kidsButton.setTextColor(kidsMode ? NAVY : KIDS_MINT);
	GradientDrawable chip = new GradientDrawable();
	chip.setCornerRadius(dp(14));
	chip.setColor(kidsMode ? KIDS_MINT : 0xFF183549);
	kidsButton.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2964D4B0), chip, null));
	kidsButton.setPadding(dp(9), 0, dp(9), 0);
	kidsButton.setContentDescription(kidsMode ? "حالت کودک فعال است، باز کردن کانال‌های کودک" : "فعال کردن حالت کودک");
	drawerHeading.setText(kidsMode ? "کانال‌های کودک" : "کانال‌ها");
	drawerHeading.setTextColor(kidsMode ? KIDS_MINT : GOLD);
	drawerPanel.setBackground(panelShape(kidsMode ? 0xFF112C38 : PANEL, 18, OUTLINE));
	inlineHeading.setText(kidsMode ? "کانال‌های کودک" : "کانال‌ها");
	inlineHeading.setTextColor(kidsMode ? KIDS_MINT : TEXT);
	populateCategoryRail();
	// Imports and the group chooser are hidden in kids mode; the refresh button stays.
	importFileButton.setVisibility(kidsMode ? View.GONE : View.VISIBLE);
	importUrlButton.setVisibility(kidsMode ? View.GONE : View.VISIBLE);
	groupButton.setVisibility(kidsMode ? View.GONE : View.VISIBLE);
	refreshButton.setText(kidsMode ? "تازه‌سازی کانال‌ها" : "سرور");
	search.setHint(kidsMode ? "جست‌وجو در کانال‌های کودک" : "جست‌وجوی کانال");
	if (kidsMode) {
		sourceLabel.setText("دستهٔ کودک");
		status.setText("کانال‌های کودک را از منو انتخاب کن.");
	} else sourceLabel.setText(hasServerCatalog ? "فهرست سرور" : "فهرست کانال‌ها");
}

private void refreshServer() {
	if (server.isEmpty()) notifyUser("سرور برنامه تنظیم نشده است.");
	else loadServer(false);
}

/**
 * A copy, so the set that SharedPreferences returns is never changed in place.
 */
private Set<String> savedSet(String key) { return new HashSet<>(prefs.getStringSet(key, Collections.emptySet())); }
/**
 * Carries one loader's channels together with the server's category names.
 */
private static final class ChannelCatalog {
	final List<Playlists.Channel> channels;
	final Set<String> categories;
	ChannelCatalog(List<Playlists.Channel> channels, Set<String> categories) {
		this.channels = channels; this.categories = categories;
	}
}
// Lowercase hex SHA-256 of the value, cached per input.
private String fingerprint(String value) {
	String existing = fingerprints.get(value);
	if (existing != null) return existing;
	try {
		byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
		char[] hex = "0123456789abcdef".toCharArray();
		char[] digits = new char[bytes.length * 2];
		for (int byteIndex = 0; byteIndex < bytes.length; byteIndex++) {
			// Each byte becomes two lowercase hex digits, high nibble first; 0xA7 becomes "a7", so
			// a 32-byte digest becomes 64 characters.
			int value8 = bytes[byteIndex] & 0xff;
			digits[byteIndex * 2] = hex[value8 >>> 4];
			digits[byteIndex * 2 + 1] = hex[value8 & 0x0f];
		}
		String hashed = new String(digits);
		fingerprints.put(value, hashed);
		return hashed;
	} catch (NoSuchAlgorithmException missing) {
		// SHA-256 is a required algorithm on Java platforms, so this is not expected to be thrown.
		throw new IllegalStateException(missing);
	}
}
// Streams served by this app's server are fingerprinted by their server-relative path.
private String streamFingerprint(Playlists.Channel item) {
	String url = item.url();
	// Only server HLS URLs are cut down to their relative form, "index.php?route=hls&id=…", so the
	// fingerprint does not depend on the server base.
	if (!server.isEmpty() && url.startsWith(server + "index.php?route=hls&id=")) url = url.substring(server.length());
	return fingerprint(url);
}
private boolean managerLocked(Playlists.Channel item) {
	// A channel is admin-locked by its group or stream fingerprint, or, with a server catalog, by
	// an expired subscription for the stream.
	return adminGroups.contains(fingerprint(item.group()))
			|| adminStreams.contains(streamFingerprint(item))
			|| hasServerCatalog && subscriptions != null && subscriptions.expired(streamFingerprint(item));
}
private boolean isMarked(Playlists.Channel item) {
	// Marked means any lock at all, admin or local, whether or not it was unlocked this session.
	return managerLocked(item) || localGroups.contains(fingerprint(item.group()))
			|| localStreams.contains(streamFingerprint(item));
}

private boolean needsLocalUnlock(Playlists.Channel item) {
	String groupPrint = fingerprint(item.group()), streamPrint = streamFingerprint(item);
	// A local lock needs the password only while its fingerprint is not among those verified this
	// session.
	return localGroups.contains(groupPrint) && !verifiedGroups.contains(groupPrint)
			|| localStreams.contains(streamPrint) && !verifiedStreams.contains(streamPrint);
}

private void protectCurrent() {
	// With nothing locked, the shade is removed but playback is left as it is.
	if (current == null || !managerLocked(current) && !needsLocalUnlock(current)) {
		restrictedShade.setVisibility(View.GONE);
		return;
	}
	restrictedShade.setText(managerLocked(current)
			? "🔒  مدیر این کانال یا دسته را قفل کرده است."
			: "🔒  برای باز کردن کانال لمس کنید.");
	restrictedShade.setVisibility(View.VISIBLE);
	setVideoFrameVisible(false);
	loading.setVisibility(View.GONE);
	setPlayingControl(false);
	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	// Bumping the generation before the stop drops any queued start and still lets this stop run.
	playbackGeneration++;
	withPlayer(MediaPlayer::stop);
}

private void lockSettings() {
	// Without a password, one is created first; saving it returns to this menu.
	if (!prefs.contains(PASSWORD_HASH)) { setLocalPassword(); return; }
	String[] menu = { prefs.getBoolean(APP_LOCK, false) ? "غیرفعال کردن قفل ورود" : "فعال کردن قفل ورود", "قفل دسته‌ها", "قفل کانال‌ها", "تغییر رمز", "حذف رمز و قفل‌های محلی" };
	new AlertDialog.Builder(this).setTitle("رمز و قفل‌ها")
		.setItems(menu, (dialog, item) -> askPassword("رمز برنامه", true, () -> {
			switch (item) {
				case 0 -> { prefs.edit().putBoolean(APP_LOCK, !prefs.getBoolean(APP_LOCK, false)).apply(); notifyUser("تنظیم قفل ورود ذخیره شد."); }
				case 1 -> chooseLocks(true);
				case 2 -> chooseLocks(false);
				case 3 -> setLocalPassword();
				// Removes the password, the launch lock and all local locks, then redraws the list
				// and re-checks the current channel.
				case 4 -> { prefs.edit().remove(PASSWORD_HASH).remove(PASSWORD_SALT).remove(APP_LOCK).remove(LOCAL_GROUPS).remove(LOCAL_STREAMS).apply(); localGroups.clear(); localStreams.clear(); verifiedGroups.clear(); verifiedStreams.clear(); filter(); protectCurrent(); }
			}
		})).show();
}

private void chooseLocks(boolean groups) {
	Map<String, String> choices = new LinkedHashMap<>();
	for (Playlists.Channel item : channels) {
		// `LinkedHashMap` keeps first-seen catalog order and keeps one entry per fingerprint;
		// group mode skips channels with no group.
		if (groups && !item.group().isEmpty()) choices.put(fingerprint(item.group()), item.group());
		if (!groups) choices.put(streamFingerprint(item), item.name() + (item.group().isEmpty() ? "" : " · " + item.group()));
	}
	if (choices.isEmpty()) { notifyUser("اول فهرست کانال‌ها را بارگذاری کنید."); return; }
	List<String> keys = new ArrayList<>(choices.keySet());
	String[] labels = choices.values().toArray(new String[0]);
	// Works on a copy, so cancelling the dialog leaves the live set unchanged.
	Set<String> selectedItems = new HashSet<>(groups ? localGroups : localStreams);
	boolean[] checked = new boolean[keys.size()];
	for (int index = 0; index < checked.length; index++) checked[index] = selectedItems.contains(keys.get(index));
	new AlertDialog.Builder(this).setTitle(groups ? "قفل دسته‌ها" : "قفل کانال‌ها")
	.setMultiChoiceItems(labels, checked, (dialog, index, value) -> {
		if (value) selectedItems.add(keys.get(index)); else selectedItems.remove(keys.get(index)); })
	.setNegativeButton("لغو", null).setPositiveButton("ذخیره", (dialog, button) -> { (groups ? localGroups : localStreams).clear(); (groups ? localGroups : localStreams).addAll(selectedItems);
		prefs.edit().putStringSet(groups ? LOCAL_GROUPS : LOCAL_STREAMS, selectedItems).apply();
		verifiedGroups.clear(); verifiedStreams.clear();
		filter(); protectCurrent(); }).show();
}

private EditText passwordField(String hint) {
	EditText input = new EditText(this); input.setHint(hint); input.setSingleLine(true);
	input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); return input; }
private byte[] derivePassword(String value, byte[] salt) throws GeneralSecurityException {
	// PBKDF2 with HMAC-SHA1, 120,000 iterations and a 256-bit (32-byte) key; `clearPassword` wipes
	// the spec's copy of the characters even when derivation throws.
	PBEKeySpec spec = new PBEKeySpec(value.toCharArray(), salt, 120_000, 256);
	try { return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(); }
	finally { spec.clearPassword(); }
}
/**
 * With no arguments, the first password also turns on the launch lock, and the flow then returns
 * to `lockSettings`.
 */
private void setLocalPassword() { setLocalPassword(true, this::lockSettings); }

private void setLocalPassword(boolean enableLock, Runnable onSaved) {
	EditText password = passwordField("رمز جدید");
	EditText repeat = passwordField("تکرار رمز");
	LinearLayout form = column(); form.setPadding(dp(20), 0, dp(20), 0); form.addView(password); form.addView(repeat);
	AlertDialog dialog = new AlertDialog.Builder(this).setTitle("تنظیم رمز برنامه").setView(form)
	.setMessage("رمز را برای قفل ورود، کانال‌ها یا دسته‌ها استفاده کن.")
	.setNegativeButton("لغو", null).setPositiveButton("ذخیره", null).create();
	// The positive button is re-wired after showing, so failed validation keeps the dialog open
	// instead of dismissing it.
	dialog.setOnShowListener(ready -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
		String value = password.getText().toString();
		// Requires 6 to 64 characters and a matching repeat, for example "abc12" fails on length.
		if (value.length() < 6 || value.length() > 64 || !value.equals(repeat.getText().toString())) {
			repeat.setError("رمز ۶ تا ۶۴ کاراکتر و تکرارش یکسان باشد."); return; }
		// The button is disabled while hashing runs on the network pool, which stops double
		// submits.
		button.setEnabled(false);
		network.execute(() -> {
			try {
				// Each save uses a fresh random 24-byte salt; salt and hash are stored as Base64
				// without line breaks.
				byte[] salt = new byte[24]; new SecureRandom().nextBytes(salt); byte[] hash = derivePassword(value, salt);
				main.post(() -> {
					// If the dialog closed or the activity died during hashing, nothing is saved.
					if (isDestroyed() || !dialog.isShowing()) return;
					boolean firstPassword = !prefs.contains(PASSWORD_HASH);
					SharedPreferences.Editor editor = prefs.edit()
					.putString(PASSWORD_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
					.putString(PASSWORD_HASH, Base64.encodeToString(hash, Base64.NO_WRAP));
					// The launch lock is switched on only when this is the first password and the
					// caller asked for it.
					if (firstPassword && enableLock) editor.putBoolean(APP_LOCK, true);
					editor.apply(); dialog.dismiss(); onSaved.run();
				});
			} catch (GeneralSecurityException unavailable) {
				main.post(() -> {
					if (!dialog.isShowing()) return;
					button.setEnabled(true); password.setError("ذخیرهٔ رمز ممکن نشد."); });
			}
	}); })); dialog.show(); }

private AlertDialog askPassword(String titleText, boolean cancelable, Runnable accepted) {
	EditText password = passwordField("رمز");
	LinearLayout form = column(); form.setPadding(dp(20), 0, dp(20), 0); form.addView(password);
	AlertDialog dialog = new AlertDialog.Builder(this).setTitle(titleText).setView(form).setCancelable(cancelable)
	.setNegativeButton(cancelable ? "لغو" : "بستن برنامه", (click, button) -> { if (!cancelable) finish(); })
	.setPositiveButton("باز کردن", null).create();
	dialog.setOnShowListener(ready -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
		String value = password.getText().toString();
		// Lengths outside 6–64 can never match a saved password, so they are rejected without
		// hashing.
		if (value.length() < 6 || value.length() > 64) { password.setError("رمز درست نیست."); return; }
		String saltText = prefs.getString(PASSWORD_SALT, ""), hashText = prefs.getString(PASSWORD_HASH, "");
		button.setEnabled(false);
		network.execute(() -> {
			boolean ok = false;
			// The entry is derived with the stored salt and compared with `MessageDigest.isEqual`;
			// bad Base64 or a failed derivation counts as a mismatch.
			try { ok = MessageDigest.isEqual(derivePassword(value, Base64.decode(saltText, Base64.DEFAULT)), Base64.decode(hashText, Base64.DEFAULT)); }
			catch (GeneralSecurityException | IllegalArgumentException invalidStorage) { ok = false; }
			boolean verified = ok;
			main.post(() -> {
				if (isDestroyed() || !dialog.isShowing()) return;
				if (verified) { dialog.dismiss(); accepted.run(); return; }
				// After a wrong password the button stays disabled for 700 ms.
				password.setError("رمز درست نیست."); main.postDelayed(() -> button.setEnabled(true), 700); });
	}); }));
	dialog.show(); return dialog; }

private void enforceAppLock() {
	// Acts only when the lock is on and a password exists, and never stacks a second prompt.
	if (!prefs.getBoolean(APP_LOCK, false) || !prefs.contains(PASSWORD_HASH)) return;
	if (unlockDialog != null && unlockDialog.isShowing()) return;
	appLocked = true;
	// `root` is made invisible until the correct password is entered, and `appLocked` blocks
	// playback and dialogs meanwhile.
	root.setVisibility(View.INVISIBLE);
	unlockDialog = askPassword("Welreren قفل است", false, () -> { appLocked = false; root.setVisibility(View.VISIBLE); });
}

private int networkCacheMs() {
	int stored = prefs.getInt(NETWORK_CACHE, DEFAULT_NETWORK_CACHE);
	// Only 6000 and 10000 are honored; any other stored value, 3000 included, yields the 3000 ms
	// default.
	return stored == 6_000 || stored == 10_000 ? stored : DEFAULT_NETWORK_CACHE;
}

private void chooseNetworkCache() {
	int[] values = { 3_000, 6_000, 10_000 };
	String[] labels = { "۳ ثانیه", "۶ ثانیه", "۱۰ ثانیه" };
	int currentValue = networkCacheMs();
	int selected = 0;
	// Preselects the row matching the current value, or row 0.
	for (int index = 0; index < values.length; index++) if (values[index] == currentValue) selected = index;
	new AlertDialog.Builder(this).setTitle("بافر شبکه")
		.setSingleChoiceItems(labels, selected, (dialog, index) -> {
			// The new value takes effect on the next `play`, which reads it when building the
			// media.
			prefs.edit().putInt(NETWORK_CACHE, values[index]).apply();
			dialog.dismiss(); notifyUser("ذخیره شد. برای اعمال، کانال را دوباره باز کنید.");
		}).setNegativeButton("لغو", null).show();
}

private void loadServer(boolean shouldOpen) {
	String serverUrl = server;
	loadCatalog("فهرست سرور", shouldOpen, true, () -> {
		JSONObject catalog = new JSONObject(Playlists.request(serverUrl + "index.php?route=channels"));
		JSONArray serverChannels = catalog.getJSONArray("channels");
		List<Playlists.Channel> result = new ArrayList<>();
		for (int index = 0; index < serverChannels.length(); index++) {
			JSONObject entry = serverChannels.getJSONObject(index);
			String url = entry.getString("url");
			// Relative server stream paths with a 64-hex id are made absolute by prefixing the
			// server base; entries that `Playlists.stream` rejects are skipped.
			if (url.matches("index\\.php\\?route=hls&id=[a-f0-9]{64}")) url = serverUrl + url;
			if (!Playlists.stream(url)) continue;
			// A missing "group" becomes an empty string, while a missing "name" or "url" makes
			// `getString` throw and fails the whole load.
			result.add(new Playlists.Channel(entry.getString("name"), entry.optString("group"), url));
		}
		Set<String> categories = new TreeSet<>();
		JSONArray serverCategories = catalog.optJSONArray("categories");
		// Categories are optional, and entries that are not strings are ignored.
		if (serverCategories != null) for (int index = 0; index < serverCategories.length(); index++) {
			Object value = serverCategories.opt(index); if (value instanceof String) categories.add((String) value);
		}
		return new ChannelCatalog(result, categories);
	});
}

private interface Loader { List<Playlists.Channel> load() throws Exception; }

private void load(String source, boolean shouldOpen, Loader loader) {
	// Non-server sources bring no category list and mark the catalog as unverified.
	loadCatalog(source, shouldOpen, false, () -> new ChannelCatalog(loader.load(), Collections.emptySet()));
}

private interface CatalogLoader { ChannelCatalog load() throws Exception; }
private void loadCatalog(
		String source, boolean shouldOpen, boolean verifiedServer, CatalogLoader loader) {
	// Kids mode refuses every non-server source.
	if (kidsMode && !verifiedServer) return;
	// Taking a new generation makes any earlier load still in flight discard its result.
	int generation = ++loadGeneration;
	sourceLabel.setText("در حال دریافت «" + source + "»…");
	network.submit(() -> {
		try {
			ChannelCatalog result = loader.load();
			main.post(() -> {
				if (isDestroyed() || generation != loadGeneration) return;
				// The splash is removed after the first load finishes, whether it succeeds or
				// fails.
				hideSplash();
				channels = result.channels;
				serverCategories = result.categories;
				hasServerCatalog = verifiedServer;
				group = ALL;
				populateCategoryRail();
				// Clearing the search fires the text watcher's `filter`; the explicit `filter()`
				// after it recomputes with the new catalog and group.
				search.setText("");
				filter();
				// In kids mode the label counts only visible kids channels, and the drawer opens
				// even when the list is empty.
				if (kidsMode) {
					sourceLabel.setText("دستهٔ کودک · " + visible.size() + " کانال");
					if (visible.isEmpty() && !blocked) {
						status.setText("هنوز کانال کودکی در فهرست سرور نیست.");
						if (current == null && restrictedShade.isShown()) {
							restrictedShade.setText("هنوز کانال کودکی در فهرست سرور نیست.");
						}
					}
					if (!inlineChannels.isShown()) openDrawer();
					return;
				}
				sourceLabel.setText(source + " · " + channels.size() + " کانال");
				if (channels.isEmpty()) notifyUser("فهرست هنوز کانالی ندارد.");
				// The drawer opens unless the inline list is already showing, or this is the
				// startup load and it returned nothing; a manual refresh opens it even when empty.
				if ((!shouldOpen || !channels.isEmpty()) && !inlineChannels.isShown()) openDrawer();
			});
		} catch (Exception exception) {
			main.post(() -> {
				if (isDestroyed() || generation != loadGeneration) return;
				hideSplash();
				// The count is what remains from the previous catalog, which stays in place after
				// a failure.
				sourceLabel.setText("دریافت انجام نشد · " + (kidsMode ? visible.size() : channels.size()) + " کانال موجود");
				// I/O errors show their own message when they have one. Parse errors and other
				// failures show a generic one.
				notifyUser(exception instanceof IOException && exception.getMessage() != null ? exception.getMessage()
						: "خواندن فهرست ممکن نشد.");
			});
		}
	});
}

private int updateGeneration;
private void checkUpdate(boolean userRequested) {
	if (kidsMode) return;
	if (server.isEmpty()) { if (userRequested) notifyUser("سرور برنامه تنظیم نشده است."); return; }
	// A newer check, or a change of kids mode, drops this result.
	int generation = ++updateGeneration;
	String serverUrl = server;
	network.submit(() -> {
		try {
			JSONObject update = new JSONObject(Playlists.request(serverUrl + "index.php?route=update"));
			int code = update.getInt("versionCode"); String id = update.optString("id");
			main.post(() -> {
				if (isDestroyed() || isFinishing() || kidsMode || generation != updateGeneration) return;
				// Only a version code above 42 together with a 64-hex id counts as an update; a
				// manual check reports when there is none.
				if (code <= 42 || !id.matches("[a-f0-9]{64}")) {
					if (userRequested) notifyUser("نسخهٔ جدیدی منتشر نشده است."); return; }
				new AlertDialog.Builder(this).setTitle("به‌روزرسانی Welreren")
				.setMessage("نسخهٔ " + update.optString("versionName", String.valueOf(code)) + " آمادهٔ دریافت است.")
				.setNegativeButton("بعداً", null).setPositiveButton("دریافت APK", (dialog, button) -> {
					// The APK is opened through a view intent on the server's apk route, normally
					// handled by a browser.
					try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(serverUrl + "index.php?route=apk&id=" + id))); }
					catch (ActivityNotFoundException unavailable) { notifyUser("مرورگر در دسترس نیست."); } }).show();
			});
		} catch (Exception unavailable) { if (userRequested) main.post(() -> { if (!isDestroyed() && generation == updateGeneration) notifyUser("بررسی نسخه انجام نشد."); }); }
	});
}

private void textDialog(String titleText, String hint, String value, TextAction action) {
	EditText input = new EditText(this); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
	input.setHint(hint); input.setText(value); input.setSingleLine(true);
	FrameLayout frame = new FrameLayout(this); frame.setPadding(dp(20), 0, dp(20), 0); frame.addView(input);
	AlertDialog dialog = new AlertDialog.Builder(this).setTitle(titleText).setView(frame)
	.setNegativeButton("لغو", null).setPositiveButton("تأیید", null).create();
	dialog.setOnShowListener(ready -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
		// Only `IllegalArgumentException` keeps the dialog open with an error; other exceptions
		// propagate.
		try { action.submit(input.getText().toString().trim()); dialog.dismiss(); }
		catch (IllegalArgumentException invalid) { input.setError("نشانی معتبر وارد کنید."); } }));
	dialog.show(); }
private interface TextAction { void submit(String value); }
private boolean canPlay() {
	// With a server catalog, playback waits until `Subscriptions` is ready; it is restarted here
	// and the user is asked to try again.
	if (hasServerCatalog && subscriptions != null && !subscriptions.ready()) {
		notifyUser("در حال بررسی دسترسی؛ کمی بعد دوباره کانال را انتخاب کنید.");
		subscriptions.start();
		return false;
	}
	// A blocked installation gets the block notice instead of playback.
	if (!blocked) return true;
	showBlocked();
	return false;
}

private void showBlocked() {
	setVideoFrameVisible(false);
	status.setText("دسترسی این نصب به پخش مسدود شده است.");
	status.setVisibility(View.VISIBLE);
	loading.setVisibility(View.GONE);
	setPlayingControl(false);
	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
}

private void setVideoFrameVisible(boolean visible) {
	showingVideoFrame = visible;
	// Hiding the video also stops any recording in progress, so recordings never outlive a visible
	// frame.
	if (!visible && RecordingService.busy()) RecordingService.stop(this);
	updateWatermark();
}

private void hideSplash() { splash.setVisibility(View.GONE); }
private void notifyUser(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
/**
 * Rounds dp to pixels; 44 dp at density 2.75 gives 121 px.
 */
private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
private LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
private TextView label(String text, int size, int color) { TextView value = new TextView(this); value.setText(text); value.setTextSize(size); value.setTextColor(color); return value; }
private GradientDrawable panelShape(int fill, int radius, int border) {
	GradientDrawable shape = new GradientDrawable();
	shape.setColor(fill); shape.setCornerRadius(dp(radius));
	// A border of `Color.TRANSPARENT` (0) means no stroke at all.
	if (border != Color.TRANSPARENT) shape.setStroke(dp(1), border);
	return shape; }
private RippleDrawable rippleSurface(int fill, int radius, int border) {
	return new RippleDrawable(ColorStateList.valueOf(0x38FFC16D), panelShape(fill, radius, border), null); }

private Button addTransportButton(
		LinearLayout parent, String symbol, String description, boolean prominent, Runnable action) {
	Button button = button(symbol); button.setTextSize(prominent ? 25 : 21);
	button.setContentDescription(description); button.setTextColor(prominent ? NAVY : TEXT);
	button.setBackground(rippleSurface(prominent ? GOLD : PANEL, 16, prominent ? Color.TRANSPARENT : OUTLINE));
	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(prominent ? 72 : 57), dp(48));
	params.setMargins(dp(5), dp(3), dp(5), dp(3)); parent.addView(button, params);
	button.setOnClickListener(click -> action.run()); return button; }
private void setPlayingControl(boolean playing) {
	toggle.setText(playing ? "Ⅱ" : "▶");
	toggle.setContentDescription(playing ? "مکث" : "پخش");
	// The live badge is shown only while playing.
	playbackBadge.setVisibility(playing ? View.VISIBLE : View.GONE); }
private Button button(String text) { Button value = new Button(this); value.setText(text); value.setTextColor(TEXT); value.setTextSize(13); value.setAllCaps(false); value.setMinWidth(0); value.setPadding(dp(5), 0, dp(5), 0); value.setBackground(rippleSurface(PANEL, 12, OUTLINE)); return value; }
/**
 * Buttons added with this share their row's width equally through weight 1.
 */
private Button action(LinearLayout parent, String text, Runnable onClick) { Button value = button(text); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1); params.setMargins(dp(2), dp(4), dp(2), dp(4)); parent.addView(value, params); value.setOnClickListener(click -> onClick.run()); return value; }
@Override public void onBackPressed() {
	// Back closes the drawer first, then leaves fullscreen, and only then closes the activity.
	if (drawer.isShown()) closeDrawer();
	else if (full) setFullscreen(false, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	else super.onBackPressed();
}
@Override protected void onResume() {
	super.onResume();
	// Subscriptions restart and re-read the launch intent, which may be a notification deep link.
	if (subscriptions != null) { subscriptions.start(); subscriptions.handle(getIntent()); }
	campaignForeground = true;
	recordingForeground = true; RecordingService.foreground(true);
	if (campaigns != null) campaigns.resume(getIntent());
}
@Override protected void onPause() {
	campaignForeground = false;
	if (campaigns != null) campaigns.pause();
	super.onPause();
}
@Override protected void onNewIntent(Intent intent) {
	// `setIntent` makes a later `onResume` see this intent; campaigns react at once only when in
	// the foreground and the intent carries `Campaigns.EXTRA`.
	super.onNewIntent(intent); setIntent(intent);
	if (subscriptions != null) subscriptions.handle(intent);
	if (campaignForeground && campaigns != null && intent.hasExtra(Campaigns.EXTRA)) {
		campaigns.resume(intent);
	}
}
/**
 * Bumped in `onStart` and in `onStop` (when not recording), so an older polling chain finds a
 * stale value and stops rescheduling itself.
 */
private int presenceGeneration;
private final Runnable presenceTick = this::pollPresence;
@Override protected void onStart() {
	super.onStart();
	// The shade is re-applied on return because `onStop` cleared the session unlocks; the launch
	// lock follows.
	protectCurrent();
	enforceAppLock();
	presenceGeneration++;
	if (!server.isEmpty()) pollPresence();
}
private void pollPresence() {
	int generation = presenceGeneration;
	presence.execute(() -> {
		JSONObject response = null;
		// Network or server failures leave the response null; the chain still reschedules.
		try { response = reportPresence(); } catch (Exception unavailable) { Log.d("Welreren", "Presence check unavailable", unavailable); }
		JSONObject completed = response;
		main.post(() -> {
			// A result is dropped, and the chain ends, when a newer chain started, the activity
			// was destroyed, or the app is in the background with no recording running.
			if (generation != presenceGeneration || playbackClosed || !recordingForeground && !RecordingService.busy()) return;
			if (completed != null) applyPresenceDetails(completed);
			if (completed != null && blocked != completed.optBoolean("blocked")) {
				blocked = completed.optBoolean("blocked");
				prefs.edit().putBoolean("installation_blocked", blocked).apply();
				// Blocking stops the current playback right away; unblocking only shows a message,
				// and the user picks a channel again.
				if (blocked) { playbackGeneration++; withPlayer(MediaPlayer::stop); showBlocked(); }
				else { status.setText("دسترسی برقرار شد. یک کانال انتخاب کنید."); status.setVisibility(View.VISIBLE); }
			}
			// Polls every 25 seconds while the app is in the foreground or recording.
			main.postDelayed(presenceTick, 25_000);
		});
	});
}
private Watermark managedWatermark;
private String displayedMessage = "";

private void applyPresenceDetails(JSONObject response) {
	if (subscriptions != null) subscriptions.billing(response.optJSONObject("billing"));
	JSONObject locks = response.optJSONObject("locks");
	if (locks != null) {
		Set<String> nextGroups = readFingerprints(locks.optJSONArray("groups"));
		Set<String> nextStreams = readFingerprints(locks.optJSONArray("streams"));
		// Admin locks are stored and applied only when they actually changed.
		if (!(nextGroups.equals(adminGroups) && nextStreams.equals(adminStreams))) {
			adminGroups = nextGroups; adminStreams = nextStreams;
			prefs.edit().putStringSet(ADMIN_GROUPS, new HashSet<>(nextGroups)).putStringSet(ADMIN_STREAMS, new HashSet<>(nextStreams)).apply();
			filter(); protectCurrent();
		}
	}
	JSONObject remoteMessage = response.optJSONObject("message");
	String nextMessage = remoteMessage == null ? "" : remoteMessage.optString("id");
	// Only a 32-hex message id counts; anything else clears the message, and the text is replaced
	// only when the id changes.
	if (!nextMessage.matches("[a-f0-9]{32}")) nextMessage = "";
	if (!nextMessage.equals(displayedMessage)) {
		displayedMessage = nextMessage;
		messageText.setText(nextMessage.isEmpty() ? "" : remoteMessage.optString("text"));
	}
	managedWatermark.apply(remoteMessage);
	updateWatermark();
}

private void updateWatermark() {
	// The watermark shows only over visible video with an active message.
	if (managedWatermark != null) managedWatermark.visible(showingVideoFrame && !displayedMessage.isEmpty());
}

private Set<String> readFingerprints(JSONArray list) {
	Set<String> result = new HashSet<>();
	if (list != null) for (int index = 0; index < list.length(); index++) {
		String value = list.optString(index);
		// Keeps only 64-hex entries; a null array gives an empty set, which clears all admin
		// locks.
		if (value.matches("[a-f0-9]{64}")) result.add(value);
	}
	return result;
}

private String connectionMetadata() throws UnsupportedEncodingException {
	String transport = "other";
	String carrier = "";
	try {
		ConnectivityManager manager = getSystemService(ConnectivityManager.class);
		NetworkCapabilities capabilities = manager == null ? null
				: manager.getNetworkCapabilities(manager.getActiveNetwork());
		if (capabilities != null) {
			// VPN is checked first, so a VPN over cellular or Wi-Fi is reported as "vpn"; the
			// carrier name is read only for cellular.
			if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) transport = "vpn";
			else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
				transport = "cellular";
				TelephonyManager telephony = getSystemService(TelephonyManager.class);
				if (telephony != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					// On Android 7+, the manager is narrowed to the default data SIM when one is
					// set.
					int subscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();
					if (subscriptionId >= 0) {
						telephony = telephony.createForSubscriptionId(subscriptionId);
					}
				}
				carrier = telephony == null ? "" : telephony.getNetworkOperatorName();
			} else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
				transport = "wifi";
			} else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
				transport = "ethernet";
			}
		}
	} catch (RuntimeException unavailable) {
		Log.d("Welreren", "Connection metadata unavailable", unavailable);
	}
	String manufacturer = Build.MANUFACTURER;
	String model = Build.MODEL;
	// Avoids repeating the maker: manufacturer "abc" with model "ABC 5" gives "ABC 5", while model
	// "5" gives "abc 5".
	String device = model.toLowerCase(Locale.ROOT).startsWith(manufacturer.toLowerCase(Locale.ROOT))
			? model : manufacturer + " " + model;
	return "&model=" + URLEncoder.encode(device, "UTF-8")
			+ "&transport=" + transport
			+ "&carrier=" + URLEncoder.encode(carrier == null ? "" : carrier, "UTF-8");
}

private JSONObject reportPresence() throws Exception {
	HttpURLConnection connection = (HttpURLConnection) new URL(server + "index.php?route=presence").openConnection();
	// Redirects are not followed; connecting times out after 5 s and reading after 7 s.
	connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(5000); connection.setReadTimeout(7000);
	connection.setRequestMethod("POST"); connection.setDoOutput(true);
	connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	if (subscriptions != null) subscriptions.headers(connection);
	// The form sends the id, install time, device and connection details, asks for messages, and
	// appends subscription credentials when present.
	byte[] body = ("id=" + installationId + "&installed=" + installedAt
			+ connectionMetadata()
			+ "&messages=1"
			+ (subscriptions == null ? "" : subscriptions.formCredentials()))
			.getBytes(StandardCharsets.UTF_8);
	connection.setFixedLengthStreamingMode(body.length);
	try {
		try (OutputStream output = connection.getOutputStream()) { output.write(body); }
		// Any status other than 200 is treated as failure; the JSON reply is read up to 4 MiB, and
		// the connection is closed in every case.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Presence HTTP response");
		return new JSONObject(Playlists.read(connection.getInputStream(), 4 * 1024 * 1024));
	} finally {
		connection.disconnect();
	}
}

private void applySubscriptionPolicy(JSONObject result) {
	if (subscriptions != null) subscriptions.billing(result.optJSONObject("billing"));
	JSONObject locks = result.optJSONObject("locks");
	if (locks != null) {
		// Unlike presence updates, subscription results replace the admin locks every time they
		// are present.
		adminGroups = readFingerprints(locks.optJSONArray("groups"));
		adminStreams = readFingerprints(locks.optJSONArray("streams"));
		prefs.edit().putStringSet(ADMIN_GROUPS, new HashSet<>(adminGroups)).putStringSet(ADMIN_STREAMS, new HashSet<>(adminStreams)).apply();
	}
	boolean wasBlocked = blocked;
	// A missing "blocked" keeps the current value.
	blocked = result.optBoolean("blocked", blocked);
	prefs.edit().putBoolean("installation_blocked", blocked).apply();
	filter(); protectCurrent();
	if (blocked) {
		withPlayer(MediaPlayer::stop);
		showBlocked();
	} else if (wasBlocked) {
		status.setText("دسترسی برقرار شد؛ کانال را انتخاب کنید.");
	}
}

@Override protected void onStop() {
	recordingForeground = false; RecordingService.foreground(false);
	// Leaving the app drops every session unlock, so locked channels ask for the password again on
	// return.
	verifiedGroups.clear(); verifiedStreams.clear();
	// While recording, presence polling and playback continue; otherwise the polling chain ends
	// and playback pauses.
	if (!RecordingService.busy()) {
		presenceGeneration++; main.removeCallbacks(presenceTick); withPlayer(ready -> { if (ready.isPlaying()) ready.pause(); });
	} super.onStop(); }
// Stops the player on the playback thread, detaches views on the main thread, then releases player and engine.
@Override protected void onDestroy() {
	if (subscriptions != null) subscriptions.close();
	// Set first, so the ticker, queued events, `withPlayer` tasks and presence results all stop
	// touching the player and the UI.
	playbackClosed = true;
	// Clearing the main queue also cancels the ticker and the pending presence tick.
	if (unlockDialog != null) unlockDialog.dismiss(); main.removeCallbacksAndMessages(null); network.shutdownNow(); presence.shutdownNow();
	// The fields are nulled, so any later call sees no player; the local copies carry the objects
	// through teardown.
	MediaPlayer exitingPlayer = player; LibVLC exitingEngine = engine; player = null; engine = null;
	// With nothing to release, the playback executor is shut down at once.
	if (exitingPlayer == null && exitingEngine == null) { playback.shutdown(); }
	else playback.execute(() -> {
		if (exitingPlayer != null) {
			try {
				// An active recording is closed with `record(null)` before stopping, and
				// `RecordingService` is told the player is gone.
				if (RecordingService.busy()) exitingPlayer.record(null);
				exitingPlayer.stop();
				RecordingService.playerClosed();
				exitingPlayer.setEventListener(null);
			} finally {
				// `detachViews` runs on the main thread, which owns the video views, and the
				// release goes back to the playback thread after it.
				main.post(() -> {
					if (exitingPlayer != null) {
						try { exitingPlayer.detachViews(); }
						finally {
							playback.execute(() -> {
								if (exitingPlayer != null) {
									try { exitingPlayer.release(); }
									finally { if (exitingEngine != null) exitingEngine.release(); }
								} else {
									if (exitingEngine != null) exitingEngine.release();
								}
							});
							// `shutdown` is called after the release task is queued;
							// `ExecutorService.shutdown` still runs tasks already queued.
							playback.shutdown();
						}
					} else {
						playback.execute(() -> {
							if (exitingPlayer != null) {
								try { exitingPlayer.release(); }
								finally { if (exitingEngine != null) exitingEngine.release(); }
							} else {
								if (exitingEngine != null) exitingEngine.release();
							}
						});
						playback.shutdown();
					}
				});
			}
		} else {
			// When there is no player, only the engine is released, following the same
			// main-then-playback path.
			main.post(() -> {
				if (exitingPlayer != null) {
					try { exitingPlayer.detachViews(); }
					finally {
						playback.execute(() -> {
							if (exitingPlayer != null) {
								try { exitingPlayer.release(); }
								finally { if (exitingEngine != null) exitingEngine.release(); }
							} else {
								if (exitingEngine != null) exitingEngine.release();
							}
						});
						playback.shutdown();
					}
				} else {
					playback.execute(() -> {
						if (exitingPlayer != null) {
							try { exitingPlayer.release(); }
							finally { if (exitingEngine != null) exitingEngine.release(); }
						} else {
							if (exitingEngine != null) exitingEngine.release();
						}
					});
					playback.shutdown();
				}
			});
		}
	}); super.onDestroy(); }
}
