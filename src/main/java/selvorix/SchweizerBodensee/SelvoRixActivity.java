/*
 * Shows an intro screen with an animated logo and intro music while a WebView loads the portal
 * page out of sight. A background thread waits at least 3.8 s and until the load progress reaches
 * 100, then swaps the screen to the WebView on the main thread. GeoClient writes that progress
 * into the shared field fortschritt and allows geolocation only for portal hosts.
 * InternalWebViewClient keeps portal links inside the WebView and hands tel:, mailto: and all
 * other links to outside apps. The options menu opens the info and imprint dialogs or closes the
 * activity; a short back press goes back in the WebView, a long one closes it.
 */
package selvorix.SchweizerBodensee;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

@SuppressLint("SetJavaScriptEnabled") 
public class SelvoRixActivity extends Activity {                                                    //Main-Activety
	/**
	 * Start page; its host passes eigeneSeite, so links back to the portal stay inside the
	 * WebView.
	 */
	private final String url = "http://region.musterportal.example/"; //Quelle der Internetseite
	private WebView webview;
	/**
	 * Last load progress from 0 to 100, written by GeoClient.onProgressChanged and polled by the
	 * timer thread in onCreate.
	 */
	private int fortschritt = 0;
	private ImageView logo;
	private MediaPlayer mediaPlayer;
	/**
	 * Counts back presses up to 1, so the exit hint toast appears only once per activity instance.
	 */
	private int count = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		AnimationSet animation;
		setContentView(R.layout.main);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //Protrait wird in der Main-Activety gezwungen
		
		// Created in code, not taken from the layout, so the page loads in the background until
		// webViewOn puts it on screen.
		webview = new WebView(this); //Erstellt eine HTML-Ansicht
		webview.getSettings().setLoadWithOverviewMode(true);
	    webview.getSettings().setJavaScriptEnabled(true);
	    webview.getSettings().setPluginState(WebSettings.PluginState.ON);
	    webview.getSettings().setAllowFileAccess(true);
	    webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	    webview.getSettings().setGeolocationEnabled(true);
	    
	    webview.setWebViewClient(new InternalWebViewClient());
	    webview.loadUrl(url); //Lädt die URL zu webview
	    
	   logo = findViewById(R.id.imageView1); 
	       
	   // create returns a player that is already prepared, so start() can be called directly; it
	   // is released in onDestroy.
	   mediaPlayer = MediaPlayer.create(this, R.raw.intro);
	   
	   //Animation zum einblenden des Logos
	   Animation einblenden = AnimationUtils.loadAnimation (this, R.drawable.fadein);
	   // Fades from full to zero opacity, starting 900 ms after the set begins and lasting 1500
	   // ms, so it ends at 2400 ms.
	   Animation ausblenden = new AlphaAnimation (1, 0);
	   ausblenden.setInterpolator (new LinearInterpolator ()); //Interpolator definiert Verlauf der Animation
	   ausblenden.setStartOffset (900); //Offset für späteren Startzeitpunkt
	   ausblenden.setDuration (1500); //Dauer der Animation in ms
	       
	   // false lets each child animation keep its own interpolator; fill-after keeps the logo
	   // faded out instead of snapping back to full opacity.
	   animation = new AnimationSet (false); 
	   animation.addAnimation (einblenden);
	   animation.addAnimation (ausblenden); 
	   animation.setFillEnabled (true);
	   animation.setFillAfter (true); 
	       
	   //WebView muss GeoClient verwenden um Positionsabfragen zu erlauben
	   webview.setWebChromeClient (new GeoClient());
	   webview.requestFocus(View.FOCUS_DOWN); //Setze Fokus um Interaktion mit View zu ermöglichen
	   webview.getSettings().setUserAgentString("Android (in-app)");
	       
	   logo.startAnimation (animation); //Starte animation
	   mediaPlayer.start(); //Starte Intro-Musik
	
	  //Nach Ablauf des Timers und vollständigem Laden wird WebViewOn aufgerufen
		Thread timer = new Thread() {
			public void run() {
				// If the thread is interrupted, it ends without switching to the WebView, and the
				// intro screen stays.
				try {
					// wait needs the monitor of the thread object; nothing notifies it, so each
					// wait simply works as a timed pause.
					synchronized (this) {
						// Minimum intro time of 3800 ms, after the 2400 ms logo fade has finished.
						wait (3800);
						// Then polls every 50 ms, so the intro stays until progress equals 100.
						while(fortschritt != 100){
							wait (50);
						}
				 		// setContentView must run on the UI thread, so the switch is posted to the
				 		// main looper.
				 		final Handler refresh = new Handler(Looper.getMainLooper());
						refresh.post (new Runnable ()   
							{
								public void run()
								{
									webViewOn ();
								}
							});
					}
				} 
				catch (InterruptedException e) 
				{}
			}
		};    
		timer.start();
	}

	/**
	 * Replaces the intro layout, and with it the logo, with the WebView.
	 */
	public void webViewOn () { //Methode zum starten des WebViews
		setContentView (webview);
	}    

	
	/**
	 * Builds the info dialog from the app name and version; if the version lookup fails, the text
	 * shows only "Version: ".
	 */
	public void infos() {                                                                //Menüpunkt Infos
		String version = "";
		String app_name;
		//Versions-Name des Programms erfragen
		try {
			version += getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}    
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		//App-Name aus strings.xml erfragen
		Resources appR = getResources();
		// Looks the app name up by resource name at runtime rather than through R.string.app_name.
		app_name = appR.getText(appR.getIdentifier("app_name", "string", getPackageName())).toString();
		//Erstelle Infotext
		SpannableString SB_app_name = new SpannableString(app_name);
		SpannableString SB_version = new SpannableString("Version: " + version);
		SpannableString SB_a1 = new SpannableString("Haben Sie Ihren Eintrag nicht gefunden oder möchten Sie ihren Eintrag ergänzen " +
				"und mehr Nutzer erreichen? Haben Sie Interesse an einer Banner-Schaltung auf diesen Seiten?" +
				" Wir freuen uns über Ihre Anfrage und melden uns umgehend bei Ihnen zurück!");
		SpannableString SB_a2 = new SpannableString("Sie erreichen uns direkt in Deutschland und in der Schweiz unter:\n"); 
		SpannableString SB_a3 = new SpannableString("MUSTERPORTAL GmbH " +
				"Musterstrasse 1 " +
				"CH-0000 Musterort");
		SpannableString SB_a4 = new SpannableString("Mail: kontakt@musterportal.example");
		SpannableString SB_a5 = new SpannableString("Web: www.musterportal.example");
		// Joining with + turns each SpannableString into plain text, so Linkify below sets the
		// links on the whole combined text.
		SpannableString SB_info = new SpannableString("Informationen" +
				"\n\n" + SB_app_name +
				"\n\n" + SB_version +
				"\n\n" + SB_a1 +
				"\n\n" + SB_a2 +
				"\n" + SB_a3 +
				"\n\n" + SB_a4 +
				"\n\n" + SB_a5 +
				"\n");
		// ALL links web URLs, email addresses, phone numbers and map addresses.
		Linkify.addLinks(SB_info, Linkify.ALL); //Liefert verlinkungsfähigen String zurück

		//Erstelle Clickmessage des Infotextes
		AlertDialog dialog = new AlertDialog.Builder(this).
				setPositiveButton(android.R.string.ok, null).
				setTitle(" ").
				setIcon(R.drawable.logo).
				setMessage(SB_info).
				create();
		// The message TextView is looked up only after show(); LinkMovementMethod makes the link
		// spans clickable.
		dialog.show();
		((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	
	/**
	 * The Html.fromHtml link becomes plain text through string joining, so only its visible text
	 * stays, and the email Linkify then links it.
	 */
	public void impressum(){                                                        //Menüpunkt Impressum
		//Erstelle Impressumstring
		SpannableString SB_impressum = new SpannableString("Impressum" + 
                                   "\n\n" + "Diese City App ist ein mobiles Portal der MUSTERPORTAL GmbH." +
                                   "\n\n" + "Musterportal GmbH" +
                                   "\n\n" + "Beispielweg 2" +
                                   "\n\n" + "D-00000 Musterstadt" +
                                   "\n\n" + Html.fromHtml("<a href=\"mailto:kontakt@musterportal.example\">Mail: kontakt@musterportal.example</a>") +
                                   "\n\n" + "Web: www.musterportal.example" +
                                   "\n\n" + "Telefon: 0300000000" +
                                   "\n");
		
		// The pattern is the literal number; Linkify adds "tel:" in front of each match, giving a
		// tel:0300000000 link.
		String phoneNumberRegex = "0300000000";
        Pattern phonenPattern = Pattern.compile(phoneNumberRegex);
		
		// Phone numbers are left out here because the pattern below links the number.
		Linkify.addLinks(SB_impressum, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		Linkify.addLinks(SB_impressum, phonenPattern, "tel:");
		
		//Erstelle Clickmessage des Impressumtextes 
		AlertDialog dialog = new AlertDialog.Builder(this).
				setPositiveButton(android.R.string.ok, null).
				setTitle(" ").
				setIcon(R.drawable.logo).
				setMessage(SB_impressum).
				create();
		dialog.show();
		((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}
		
	/**
	 * Returning true makes the inflated menu visible.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {                                 //Erstelle Menü aus XML
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * The three own items are handled and consumed; any other item goes to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {                           //Definiere Funktion der Menüpunkte
		boolean ret;
		switch (item.getItemId()){
			case R.id.Infos:
				infos();
				ret = true;
				break;
			case R.id.Impressum:
				impressum();
				ret = true;
				break;
			case R.id.Beenden:
				finish();
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event){         //Wenn Taste gedrückt wird
		boolean ret;
		// The search key is swallowed; the back key starts tracking so the system can report a
		// long press to onKeyLongPress.
		switch (keyCode){
		case KeyEvent.KEYCODE_SEARCH: //Wenn Taste Suche gedrückt wird
			ret = true;
			break;
		case KeyEvent.KEYCODE_BACK:
			event.startTracking();
			ret = true;
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}
	
	@Override
	public boolean onKeyLongPress (int keyCode, KeyEvent event){       //Wenn Taste länger gedrückt wird
		boolean ret;
		switch (keyCode){
		// A long back press closes the activity; the short press is handled in onBackPressed.
		case KeyEvent.KEYCODE_BACK:
			finish();
			ret = true;
			break;
		default:
			ret = super.onKeyLongPress(keyCode, event);
			break;
		}
		return ret;
	}
	
	@Override
	public void onBackPressed () {
		// Each short press goes back in the WebView's history and never closes the activity; only
		// the first press also shows the hint.
		if (count < 1){
			count++;
			Toast.makeText (this, "Zum Beenden Taste länger drücken.", Toast.LENGTH_SHORT).show();
		}
		webview.goBack();
	}
	
	@Override
	protected void onDestroy () {
		// Frees the player created in onCreate.
		mediaPlayer.release(); //Gibt die Intro-Musik frei
		super.onDestroy();
	}
	
	private static boolean eigeneSeite (String url) {                 //Gehört die URL zum Portal?
		String host = Uri.parse(url).getHost();
		return host != null && ("." + host).endsWith(".musterportal.example");
	}
	
	final class GeoClient extends WebChromeClient {                     //Internes GeoClient-Object für das Erlauben von OnGelocation (nur für Portalseiten)
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			super.onGeolocationPermissionsShowPrompt(origin, callback);
			// Allows location only for portal origins; false means the choice is not kept for
			// later requests.
			callback.invoke(origin, eigeneSeite(origin), false);
		}
		
		/**
		 * Progress runs from 0 to 100, and setProgress uses a scale up to 10000, e.g. 50 gives
		 * 5000, half full; the value written to fortschritt lets the timer thread go on.
		 */
		public void onProgressChanged(WebView view, int progress) {         //Um den Ladefortschritt des Programms anzuzeigen
			SelvoRixActivity.this.setTitle("Lade Daten ...");
			SelvoRixActivity.this.setProgress(progress
					* 100);
			fortschritt = progress;
			if (progress == 100) {
				SelvoRixActivity.this.setTitle(R.string.app_name);
			}
		}
	}

	
	private class InternalWebViewClient extends WebViewClient {     //Interner WebviewClient für das Interagieren mit externen Objekten, wie z.B. Telefon
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {    //Wenn URL Eigenschaften verändert werden
			boolean abgefangen;
			if(url.startsWith("tel:")) { 
	            starte(new Intent(Intent.ACTION_DIAL, Uri.parse(url))); //Starte Telefonanruf mit URL-Tel Nummer 
	            abgefangen = true;
	        } 
			else if(url.startsWith("mailto:")) { //Wenn Mailadresse angeklickt wird
	                String[] email = url.split("[:?]");
	                Intent intent = new Intent(Intent.ACTION_SEND);
	                intent.setType("text/plain");
	                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email[1]});
	                starte(intent);
	                abgefangen = true;
	            } 
			else if (eigeneSeite(url)){
					// Returning false lets the WebView load portal pages itself.
					super.shouldOverrideUrlLoading(view, url); //Eigene URLs bleiben im Programm
					abgefangen = false;
				}
		        else
		        {
		    		// Any other URL, including web pages outside the portal, opens in an outside
		    		// app.
		    		Intent openIntent = new Intent(Intent.ACTION_VIEW);              //Definiere Intent um View aufzurufen
		    	    openIntent.setData(Uri.parse(url));                              //Übergibt URL des angeklickten Links um ihn zu öffnen
		    	    starte(openIntent);
		    	    abgefangen = true;
		        }
			return abgefangen;
		}
		
		/**
		 * If no installed app handles the intent, a toast is shown and the activity keeps running.
		 */
		private void starte(Intent intent) {                            //Startet die passende App, falls eine installiert ist
			try {
				startActivity(intent);
			}
			catch (ActivityNotFoundException e) {
				Toast.makeText (SelvoRixActivity.this, "Keine passende App gefunden.", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
