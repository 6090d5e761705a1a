/*
 * Robolectric tests that launch the app through the package manager's launch intent, the way the
 * home screen would, and then drive SelvoRixActivity by calling its callbacks directly: web client
 * hooks, the options menu and key events. The setup step captures the intro MediaPlayer and reads
 * the activity's webview field by reflection, so the tests can inspect both through their shadows.
 * Results are read back from Robolectric's records of shown toasts, started intents, the latest
 * dialog and the webview's load and history calls. Each test works on the fresh activity, player
 * and webview its own setup created.
 */
package selvorix.SchweizerBodensee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs, each through SelvoRixActivity as the manifest's launcher entry starts it in Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class SelvoRixActivityTest {
	/**
	 * Toast text the first back press must show; the back-key test also checks that it appears
	 * only once.
	 */
	private static final String BACK_HINT = "Zum Beenden Taste länger drücken.";
	/**
	 * Toast text expected when a link's intent finds no installed app to handle it.
	 */
	private static final String NO_APP = "Keine passende App gefunden.";
	/**
	 * Filled by the create listener in setup and stays null if the app creates no player.
	 */
	private MediaPlayer introPlayer;
	private Activity activity;
	private WebView webview;

	/**
	 * Both media hooks are registered before the activity is built, because the app creates its
	 * player while the activity starts up; setup() drives the activity through create, start and
	 * resume.
	 */
	@Before
	public void startFromLauncher() throws Exception {
		// Robolectric plays no media: it is told the intro's length, and hands over the player the app creates
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		// The listener hands over the player the app creates, so its shadow's state can be read
		// later.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> introPlayer = player);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("selvorix.SchweizerBodensee");
		// The launcher class comes from the manifest, not from a name written in the test;
		// asSubclass throws if the manifest names something that is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// setAccessible lets the test read the field whatever its access modifier; get() needs the
		// launcher to be SelvoRixActivity or a subclass of it.
		Field field = SelvoRixActivity.class.getDeclaredField("webview");
		field.setAccessible(true);
		webview = (WebView) field.get(activity);
	}

	@Test
	public void startShowsSplashWithLogoAndSoundAndLoadsPortal() {
		ImageView logo = activity.findViewById(R.id.imageView1);
		assertSame(logo.getParent(), content());
		AnimationSet animation = (AnimationSet) logo.getAnimation();
		List<Animation> fades = animation.getAnimations();
		// The animation set holds two parts, and the second one starts at 900 ms and lasts 1500
		// ms, so the logo has settled by 2400 ms; fillAfter keeps its last frame.
		assertEquals(2, fades.size());
		assertTrue(fades.get(0) instanceof AlphaAnimation);
		assertEquals(900, fades.get(1).getStartOffset());
		assertEquals(1500, fades.get(1).getDuration());
		assertTrue(animation.getFillAfter());
		// the host's clock may have run past the 1.5 s intro while the activity came up
		assertTrue(EnumSet.of(State.STARTED, State.PLAYBACK_COMPLETED).contains(shadowOf(introPlayer).getState()));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		RoboWebSettings settings = (RoboWebSettings) webview.getSettings();
		assertTrue(settings.getJavaScriptEnabled());
		assertTrue(settings.getGeolocationEnabled());
		assertEquals("Android (in-app)", settings.getUserAgentString());
		assertEquals("http://region.musterportal.example/", shadowOf(webview).getLastLoadedUrl());
	}

	@Test
	public void portalReplacesSplashOnlyOnceTimeIsUpAndPageLoaded() throws Exception {
		View splash = content();
		WebChromeClient chrome = shadowOf(webview).getWebChromeClient();
		chrome.onProgressChanged(webview, 40);
		// Below 100 % the title shows a loading text, and at 100 % it shows the app name again.
		assertEquals("Lade Daten ...", activity.getTitle().toString());
		chrome.onProgressChanged(webview, 100);
		assertEquals("Schweizer Bodensee", activity.getTitle().toString());
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame("loaded, but 3.8 s have not passed", splash, content());

		// Falling back to 90 marks the page as not loaded again, so passing the time mark alone
		// must not swap the view.
		chrome.onProgressChanged(webview, 90); // the page loads on
		Thread.sleep(4000);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame("3.8 s passed, but the page is not loaded", splash, content());

		chrome.onProgressChanged(webview, 100);
		// The test polls at most 40 times at 50 ms, about 2 s, and stops as soon as the webview is
		// the content child.
		for (int i = 0; i < 40 && content() != webview; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertSame(webview, content());
	}

	@Test
	public void portalLocationRequestIsGrantedOtherSitesAreRefused() {
		List<Object> granted = new ArrayList<>();
		// Each call to the callback records an origin, allow and retain triple, so the expected
		// list reads as two triples, one per prompt.
		GeolocationPermissions.Callback callback = (origin, allow, retain) -> { granted.add(origin); granted.add(allow); granted.add(retain); };
		shadowOf(webview).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://region.musterportal.example", callback);
		shadowOf(webview).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://www.example.org", callback);
		assertEquals(List.of("http://region.musterportal.example", true, false, "http://www.example.org", false, false), granted);
	}

	@Test
	public void linksOpenDialerMailOrBrowserAndPortalStaysInApp() {
		WebViewClient client = shadowOf(webview).getWebViewClient();

		// A true return means the app handled the link itself and started an intent instead of
		// loading the link in the webview.
		assertTrue(client.shouldOverrideUrlLoading(webview, "tel:0300000000"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0300000000", dial.getDataString());

		assertTrue(client.shouldOverrideUrlLoading(webview, "mailto:kontakt@musterportal.example"));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/plain", mail.getType());
		assertEquals("kontakt@musterportal.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// A portal address returns false, so the webview loads it and no intent is started.
		assertFalse(client.shouldOverrideUrlLoading(webview, "http://region.musterportal.example/hotels"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		assertTrue(client.shouldOverrideUrlLoading(webview, "http://www.example.org/karte"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.example.org/karte", view.getDataString());

		// This address names the portal only in its query, and it still leaves the app, so the
		// query alone does not make an address count as the portal.
		assertTrue(client.shouldOverrideUrlLoading(webview, "http://www.example.org/?von=musterportal"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

		// a link that no installed app handles leaves the app running and says so
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(webview, "unbekannt:xyz"));
		assertEquals(NO_APP, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuHoldsInfosImpressumBeenden() {
		Menu menu = optionsMenu();
		assertEquals(3, menu.size());
		assertEquals("Infos", menu.getItem(0).getTitle().toString());
		assertEquals("Impressum", menu.getItem(1).getTitle().toString());
		assertEquals("Beenden", menu.getItem(2).getTitle().toString());
	}

	@Test
	public void infosShowsNameVersionAndClickableContact() {
		TextView message = chooseAndReadDialog(R.id.Infos);
		String text = message.getText().toString();
		assertTrue(text.startsWith("Informationen\n\nSchweizer Bodensee\n\nVersion: 1.0\n\n"));
		assertTrue(text.contains("Haben Sie Ihren Eintrag nicht gefunden"));
		assertTrue(links(message).contains("mailto:kontakt@musterportal.example"));
		// LinkMovementMethod is what lets taps on the link spans in the dialog message open them.
		assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
	}

	@Test
	public void impressumLinksPhoneAndMail() {
		TextView message = chooseAndReadDialog(R.id.Impressum);
		assertTrue(message.getText().toString().startsWith("Impressum\n\nDiese City App"));
		List<String> links = links(message);
		assertTrue(links.contains("tel:0300000000"));
		assertTrue(links.contains("mailto:kontakt@musterportal.example"));
		assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
	}

	@Test
	public void beendenFinishes() {
		choose(R.id.Beenden);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyHintsOnceGoesBackAndLongPressFinishes() {
		// Three history entries make canGoBack true, so each back press goes back a page instead
		// of leaving the app.
		shadowOf(webview).pushEntryToHistory("http://region.musterportal.example/");
		shadowOf(webview).pushEntryToHistory("http://region.musterportal.example/events");
		shadowOf(webview).pushEntryToHistory("http://region.musterportal.example/hotels");
		pressBack();
		assertEquals(BACK_HINT, ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(webview).getGoBackInvocations());
		pressBack();
		// The toast count stays at 1, so the hint is shown only on the first press.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(2, shadowOf(webview).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		// The search key is consumed: onKeyDown returns true for it.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));

		long now = SystemClock.uptimeMillis();
		KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
		activity.dispatchKeyEvent(down);
		// A repeat event at +600 ms with FLAG_LONG_PRESS is how Android reports a held key, and
		// here it must finish the activity.
		activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, now + 600, 1, KeyEvent.FLAG_LONG_PRESS));
		assertTrue(activity.isFinishing());
	}

	/**
	 * The first child of the content frame, which is the splash layout until the swap and the
	 * webview after it.
	 */
	private View content() {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The options menu as the window has the activity fill it. */
	private Menu optionsMenu() {
		// PopupMenu serves only as a source of an empty Menu; the assertion requires the activity
		// to agree to show its panel menu.
		Menu menu = new PopupMenu(activity, content()).getMenu();
		assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		return menu;
	}

	private boolean choose(int item) {
		// Each call builds a fresh menu, and findItem returns null if the id is not in it.
		return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu().findItem(item));
	}

	private TextView chooseAndReadDialog(int item) {
		assertTrue(choose(item));
		// The latest AlertDialog is taken to be the one the menu choice just opened, and it must
		// be showing before its message view is read.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog.findViewById(android.R.id.message);
	}

	private static List<String> links(TextView message) {
		List<String> urls = new ArrayList<>();
		// The cast needs styled text; the URL of each URLSpan across the whole text is collected,
		// in the order getSpans returns them.
		Spanned text = (Spanned) message.getText();
		for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
			urls.add(span.getURL());
		}
		return urls;
	}

	private void pressBack() {
		// A full press is a down event followed by an up event; the idle step then runs any work
		// the activity posted, such as showing the toast.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
