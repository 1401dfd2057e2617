/*
 * Reads a contactless card over NFC through IsoDep and shows its type, card number, expiry,
 * balance and transaction records, speaking the result aloud when voice is on. Control runs from
 * onResume, which routes every tag to this activity, through onNewIntent into handleTagIntent,
 * which calls buildCommands to set the command bytes, sends them and fills the views and the list
 * adapter. The rest is app upkeep: a stored run counter that drives the rating prompt, a
 * background thread that compares the store page's version with the installed one, and a popup
 * menu for sharing, feedback and store links. Default SharedPreferences hold the state kept
 * between runs: RUN, RATING_DONE, UPDATE_DONE and the voice setting.
 */
package wan.util.cardreader;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class CardReaderActivity extends Activity implements CompoundButton.OnCheckedChangeListener
{
	/**
	 * Static, so onDestroy and the lifecycle hooks reach the instance made by the latest onCreate.
	 */
	private static WanAds wanAds;
	/**
	 * Holds the latest activity instance; dialogs and the popup menu are built on it, so it must
	 * be an Activity, not the application context.
	 */
	public static Context appContext;
	/**
	 * In-memory copy of the stored RUN count, loaded and advanced once in onCreate and then
	 * changed by onResume and the rating dialog.
	 */
	static int runCount = 1;
	/**
	 * Picks which store URLs shareApp and openStoreLink use; false sends links to the market and
	 * google URLs.
	 */
	public static boolean useTStore  = false;
	/**
	 * onResume shows the rating prompt when runCount is a multiple of this value; ratingPenalty
	 * and ratingStep are subtracted from runCount to bring it back sooner.
	 */
	static int ratingInterval = 30;
	static int ratingPenalty = 5;
	static int ratingStep = 5;
	/**
	 * Keeps the rating prompt from reopening on later onResume calls of the same instance.
	 */
	boolean rateDialogShown = false;
	
	TextToSpeech tts;
	CheckBox voiceCheckBox;

	ListView	 listView;
	/**
	 * The same list object is handed to the adapter, so clearing it in place empties the shown
	 * list.
	 */
	ArrayList<TransactionItem> transactions;
	TransactionAdapter adapter;
	
	private TextView typeText, cardNumberText, lastUseText, balanceText;
	
	private NfcAdapter nfcAdapter;
	/**
	 * Targets this activity with FLAG_ACTIVITY_SINGLE_TOP, so tag intents reach onNewIntent of the
	 * running instance instead of starting a new one.
	 */
	private PendingIntent nfcPendingIntent;
	SharedPreferences prefs;
    UpdateCheckThread updateThread;
    Handler updateHandler;
    
    /**
     * Set by buildCommands before each read; the byte arrays are the decoded forms of the three
     * hex strings.
     */
    String commandHex, secondCommandHex, balanceCommandHex;
    byte[] firstCommand, secondCommand, balanceCommand;
    /**
     * The record command for index i is recordPrefix, then i as two hex digits, then recordSuffix.
     */
    String recordPrefix, recordSuffix; 
    
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		wanAds = new WanAds(this);
		appContext = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Advances the stored RUN count once per creation; onResume later tests it for the rating
		// prompt.
		increaseRunCount(this);
		
		typeText 		 = findViewById(R.id.textViewType);
		cardNumberText   = findViewById(R.id.textViewCardNumber);
		lastUseText      = findViewById(R.id.textViewLastUse);
		balanceText      = findViewById(R.id.textViewBalance);
		
		boolean voiceCheck = prefs.getBoolean("key_checkbox_voice", true);

		voiceCheckBox = findViewById(R.id.checkBoxVoice);
		// The listener is attached before setChecked, so restoring the saved value also runs
		// onCheckedChanged and writes the same value back.
		voiceCheckBox.setOnCheckedChangeListener(this);
		voiceCheckBox.setChecked(voiceCheck);
		
		View dotView = findViewById(R.id.ImageViewDot);
		dotView.setOnClickListener(dotClickListener);
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);

		nfcPendingIntent = PendingIntent.getActivity(this, 0, 
				new Intent(this, CardReaderActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		
		// setTheme is called after setContentView, so it does not restyle views already inflated.
		setTheme(R.style.MyWhiteTheme);

		// The store-page check only starts when mobile or Wi-Fi is connected; offline, no update
		// dialog can appear this run.
		if( isNetworkConnected(this)) 
        	startUpdateCheck();	
		
		// The language is set only once the engine reports an init status other than ERROR; speak
		// calls made before then go to an engine that is not ready.
		tts = new TextToSpeech(this.getApplicationContext(), new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if(status != TextToSpeech.ERROR) {
					tts.setLanguage(Locale.KOREAN);
				}
			}
		});
	}// onCreate

	/**
	 * Runs on the main thread for each tag intent; it blocks while talking to the card and writes
	 * views directly. The existing list, if any, is replaced only after the record loop ends.
	 */
	private void handleTagIntent(final Intent intent)
	{
		String type="", cardNumber="", balance="";
		String result = "";
		int trans_type, trans_balance, trans_amount;
        
		final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if( tag == null ) 
			return;
		
		// Wipes the previous card's fields first, so a failed or unsupported read never shows
		// stale values.
		clearCardInfo();
		
		IsoDep isoDep = IsoDep.get(tag);
		if( isoDep == null ) {
			typeText.setText(R.string.str_not_support_card);
 			speak(getString(R.string.str_not_support_card));
			return;
		}
		
		// Commands are rebuilt on every tap because buildCommands draws a new random number each
		// time.
		buildCommands();
		
		try 
		{
			int cardIndex = 0;

			isoDep.connect();
			// All three commands are sent before any response is checked; an IOException from any
			// of them lands in the catch below.
			byte[] firstRes = isoDep.transceive(firstCommand);
			byte[] secondRes = isoDep.transceive(secondCommand);
			byte[] balanceRes = isoDep.transceive(balanceCommand);
			
			// Index 0 is an empty name, used when neither response succeeds, so the unsupported
			// branch shows no type.
			String[] cardTypes = {"", getString(R.string.str_tmoney), getString(R.string.str_cashbee)};

			// The last two bytes 90 00 are the ISO 7816 success status word; the first response is
			// tried before the second, and the check needs a response of at least two bytes.
			if (firstRes[firstRes.length - 2] == (byte) 0x90 && firstRes[firstRes.length - 1] == (byte) 0x00) {
				result = toHex(firstRes, firstRes.length - 2);
				cardIndex = 1;
			} else if (secondRes[secondRes.length - 2] == (byte) 0x90 && secondRes[secondRes.length - 1] == (byte) 0x00)  {
				result = toHex(secondRes, secondRes.length - 2);
				cardIndex = 2;
			}
			
			// cardIndex stays 0 unless one response succeeded, which decides the branch below.
			type = cardTypes[cardIndex];
			typeText.setText(type);
			
			if( cardIndex == 1 || cardIndex == 2) 
			{
			    // Hex characters 16 to 31 are response bytes 8 to 15, 16 digits that
			    // formatCardNumber groups as 1234-5678-9012-3456.
			    cardNumber = result.substring(16, 32);
			    // Characters 42 to 47 are response bytes 21 to 23, six digits that formatDate
			    // turns, for example, from 202512 into (2025/12).
			    String expireDate = result.substring(42, 48);
			        
			    cardNumber = formatCardNumber(cardNumber);
			    expireDate = formatDate(expireDate);
			        
		   	 	cardNumberText.setText(cardNumber + "  " + expireDate);
			    
				// The status word is dropped before converting, so only the data bytes form the
				// number.
				String balanceHex = toHex(balanceRes, balanceRes.length - 2);
				// Example: data bytes 00 00 27 10 give hex 00002710, which becomes 10000, then
				// shows as 10,000.
				String balanceDecimal = hexToDecimalString(balanceHex);
				
				if( balanceDecimal != null) {
			        int balanceAmount = Integer.parseInt(balanceDecimal);
			        balance = String.format("%,d", balanceAmount);	// thousand comma
					
        			balanceText.setText(balance + getString(R.string.str_korean_won));	// Korean Won
		 			// The spoken text uses the plain decimal, not the comma-grouped form shown on
		 			// screen.
		 			speak(type + this.getString(R.string.str_voice_pre) + balanceDecimal + 
		 					this.getString(R.string.str_korean_won) + this.getString(R.string.str_voice_post));
				}
				
				// Records are gathered in a new list and only swapped in once the loop ends.
				ArrayList<TransactionItem> readTrans = new ArrayList<TransactionItem>();
				
				// read records until the card stops answering with 90 00
				for(int i = 1; ; i ++) 
				{
			 		// Example: record 10 is sent as recordPrefix + 0A + recordSuffix; %02X pads
			 		// single digits to two uppercase hex characters.
			 		String cmd = recordPrefix + String.format("%02X", i) + recordSuffix;	
			 		byte[] transByte = hexToBytes(cmd);
			    	byte[] transResult = isoDep.transceive(transByte);
			    	
			    	if(transResult != null && isSuccessResponse(transResult)) 
			    	{
			    		String transResultHex = toHex(transResult, transResult.length - 2);
			    		
			            // From the record data: byte 0 is the type, bytes 2 to 5 the balance after
			            // the transaction, bytes 10 to 13 the amount, each read as unsigned hex.
			            trans_type = Integer.parseInt(transResultHex.substring(0, 2), 16);
			            trans_balance = Integer.parseInt(transResultHex.substring(4, 12), 16);
			            trans_amount = Integer.parseInt(transResultHex.substring(20, 28), 16);

			    		String transType = transactionTypeName(trans_type);
			    		String amountText = String.format("%,d", trans_amount);
		    			String balanceAfterText = String.format("%,d", trans_balance);
			    		
			            // Only record 1 fills the last-use line, so that line shows the first
			            // record the card returns.
			            if( i == 1) {
		        			lastUseText.setText( getString(R.string.str_last_transaction) + " : " + amountText + getString(R.string.str_korean_won));
			            }

			            readTrans.add(new TransactionItem(transType, amountText, balanceAfterText));
			               
			    	} else {
			    		// The first non-success reply ends the loop and replaces the list; with
			    		// zero records the list is not refreshed and stays as clearCardInfo left
			    		// it.
			    		if(transactions != null)
			    			transactions.clear();
			    		transactions = readTrans;
			            if(readTrans.size() > 0)
							updateTransactionList();
			    		
			    		break;
			    	}
			   }//for

			} else {
	 			typeText.setText(R.string.str_not_support_card);
	 			speak(getString(R.string.str_not_support_card));
			}
		} catch (IOException e) {
			// A card taken away mid-read leaves no partial fields behind.
			clearCardInfo();
			typeText.setText(R.string.str_card_read_fail);
			speak(getString(R.string.str_card_read_fail));
		} finally {
			// Runs on every exit path after isoDep was obtained; a close failure is ignored so it
			// cannot hide the earlier result.
			try { isoDep.close(); } catch (IOException e) {}
		}
 	}

	
	/**
	 * Precondition: the response holds at least two bytes; a shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private boolean isSuccessResponse(byte[] result) 
	{
		return result[result.length - 2] == (byte) 0x90 && result[result.length - 1] == (byte) 0x00;
	}
	
	/**
	 * Returns true if either the mobile or the Wi-Fi network reports connected; a null context or
	 * no ConnectivityManager gives false.
	 */
	public static final boolean isNetworkConnected(Context context) 
	{
	   boolean HaveConnectedMobile = false;
	   boolean HaveConnectedWifi = false;
	    
	   if (context != null) 
	   {    
	      ConnectivityManager cm =
	            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	      if (cm == null) 
	    	  return false;
	    
	      // Either lookup may return null on devices without that network type, so each is checked
	      // before use.
	      NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	      NetworkInfo networkInfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    
	      if (networkInfo != null)
	      {
	    	  HaveConnectedMobile = networkInfo.isConnected();
	      }
	      if (networkInfoWifi != null)
	      {
	    	  HaveConnectedWifi = networkInfoWifi.isConnected();
	      }
	      return HaveConnectedMobile || HaveConnectedWifi;
	   }
	   
	   return false;
	}

	/**
	 * Writes the first limitSize bytes as uppercase hex, two characters per byte; for example
	 * bytes 0A F3 with limitSize 2 give 0AF3.
	 */
	private String toHex(byte[] bytes, int limitSize) 
	{
		final String HEX_CHARS = "0123456789ABCDEF";

		StringBuilder sb = new StringBuilder();
		for (int j = 0; j < limitSize; j++) 
		{
		    // Masking after the shift drops the sign extension of negative bytes, so 0xF3 gives F,
		    // not a negative index.
		    sb.append(HEX_CHARS.charAt((bytes[j] >> 4) & 0x0F));
		    sb.append(HEX_CHARS.charAt(bytes[j] & 0x0F));
		}
		return sb.toString();
	}
	
	/**
	 * Expects an even-length hex string; each pair becomes one byte, so 9C0A gives {0x9C, 0x0A}.
	 * An odd length makes charAt(i + 1) run past the end.
	 */
	public static byte[] hexToBytes(String hexString) 
	{
		int len = hexString.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2)
			data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character
					.digit(hexString.charAt(i + 1), 16));
		return data;
	}
	
	/**
	 * Parses as a long, so up to 15 hex digits, or 16 below 8000000000000000, fit; a longer value
	 * or an empty string throws NumberFormatException.
	 */
	private String hexToDecimalString(String balanceString) 
	{
		long balance = Long.parseLong(balanceString, 16);
		return String.valueOf(balance);
	}
	
	/**
	 * Inputs under five characters give an empty string; otherwise the first four characters and
	 * the rest are joined with a slash inside parentheses.
	 */
	public static String formatDate(String date) 
	{
		if(date == null || date.length() < 5)
			return "";
		
		String expireDate = "(" + date.substring(0, 4) + "/" + date.substring(4, date.length()) + ")";
		return expireDate;
	}
	    
	/**
	 * Inputs under 15 characters give an empty string; otherwise three groups of four are split
	 * off and the last group takes whatever remains.
	 */
	public static String formatCardNumber(String cardNumber) 
	{
		if(cardNumber == null || cardNumber.length() < 15)
			return "";
		
		String formattedCardNumber = cardNumber.substring(0, 4) + "-" + cardNumber.substring(4, 8) + "-" 
								   + cardNumber.substring(8, 12) + "-" +  cardNumber.substring(12, cardNumber.length());
		return formattedCardNumber;
	}
	
	/**
	 * Uses the four-argument speak added in API 21; speak only calls it on those versions.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void speakWithUtteranceId(String msg) 
	{
		// The id comes from the activity's hashCode, so every utterance from one instance shares
		// the same id.
		String utteranceId = "" + hashCode();
		// QUEUE_FLUSH drops any speech still queued, so a new read cuts off the previous
		// announcement.
		tts.speak(msg, TextToSpeech.QUEUE_FLUSH, null, utteranceId);	
	}
	
	/**
	 * Pre-API 21 path using the older speak overload that takes a parameter map for the utterance
	 * id.
	 */
	@SuppressWarnings("deprecation")
	private void speakLegacy(String msg) 
	{
		HashMap<String, String> params = new HashMap<String, String>();
	    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
		tts.speak(msg, TextToSpeech.QUEUE_FLUSH, params);	
	}
	
	/**
	 *  NFC setting
	 */
	private void checkNfcSetting()
	{
		// A null adapter means the device has no NFC; the dialog cannot be dismissed except by OK,
		// which closes the activity.
		if( nfcAdapter == null ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.str_nfc_setting)).
					setMessage(getString(R.string.str_nfc_not_support));
			builder.setCancelable(false);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   dialog.cancel();
					   finish();
				   }
			   });

			AlertDialog alert = builder.create();
			alert.show();
			
		} else {
			// Runs on every onResume, so after returning from settings with NFC still off the
			// dialog appears again.
			if( nfcAdapter != null && !NfcAdapter.getDefaultAdapter(this).isEnabled())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setTitle(getString(R.string.str_nfc_setting_title));
		        builder.setMessage(getString(R.string.str_nfc_setting_message));
		        builder.setCancelable(false);
		        builder.setPositiveButton(R.string.str_nfc_setting_go, new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int id) {
		        		dialog.cancel();
		        		
		        		Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
		        		startActivity(intent);
		        	}
		        });
		        AlertDialog alert = builder.create();
		        alert.show();
		        // The title is also spoken, subject to the voice setting checked in speak.
		        speak(getString(R.string.str_nfc_setting_title));
			}
		}
	}
	
	/**
	 * Shows the option menu for the dot image; each item maps to one helper below, and unknown ids
	 * return false so the menu does not treat them as handled.
	 */
	private View.OnClickListener dotClickListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			if( v.getId() == R.id.ImageViewDot) {
		        PopupMenu popup = new PopupMenu(CardReaderActivity.appContext, v);
		        MenuInflater inflater = popup.getMenuInflater();
		        inflater.inflate(R.menu.list_option, popup.getMenu());
		        
		        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() 
		        {
		        	public boolean onMenuItemClick(MenuItem item) 
		        	{
		                switch (item.getItemId()) 
		                {
		                    case R.id.listOptionShare:
		                    	shareApp();
		                        return true;
		                    case R.id.listOptionOther:
		                    	openOtherAppsPage();
		                        return true;
		                    case R.id.listOptionEmail:
		                    	sendEmailFeedback();
		                        return true;
		                    case R.id.listOptionRate:
		                    	openMarketPage();
		                        return true;
		                    case R.id.listOptionUpdate:
		                    	showInfoDialog();
		                        return true;
		                    default:
		                        return false;
		                }
		            }
		        });

		        popup.show();
			}
		}
	};
	
	/**
	 * Time of the last back press that only showed the toast; onBackPressed compares against it.
	 */
	private long lastBackPressMillis = 0;

	/**
	 * Opens a mail chooser with a subject and a body that includes package, app version, OS
	 * release, device model and screen size; a failure to start is ignored.
	 */
	private void sendEmailFeedback() 
	{
        Intent intent = new Intent(Intent.ACTION_SENDTO,
        					 Uri.fromParts("mailto", "support@cardreader.example", null));
        
        String subject = getString(R.string.str_config_etc_email_subject) + "[" + getString(R.string.str_app_name) + "]";
        String message = getString(R.string.str_config_etc_email_message);
        String title   = getString(R.string.str_config_etc_email);
        
        // The screen line lists height before width.
        int width = getWindowManager().getDefaultDisplay().getWidth();
        String screenSize = "Screen Size : " + getWindowManager().getDefaultDisplay().getHeight() + " x " + width + "\n";
        String pkgstr = "", versionstr = "";
        // If the package lookup fails, the package and version lines stay empty and the mail is
        // still sent.
        try 
        {
        	PackageInfo pInfo = getPackageManager().getPackageInfo( getPackageName(), 0 );
        	pkgstr = "Package : " + pInfo.packageName + "\n";
        	versionstr = "App Version : " + pInfo.versionName + "\n";
        } catch (PackageManager.NameNotFoundException e) {}
        
        String sdkVersion = "Android Version : " + android.os.Build.VERSION.RELEASE + "\n";
        String model = "Device : " + Build.MODEL + "\n";
        
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, 
        		"\n************************\n" + message + pkgstr + versionstr 
        		+ sdkVersion + model + screenSize + "************************\n");
        
        try {
        	startActivity(Intent.createChooser(intent, title));
        } catch (Exception e) {}
	}
	
	/**
	 * Shares the app name, a store URL chosen by useTStore and a message as plain text through a
	 * chooser; a failure to start is ignored.
	 */
	private void shareApp() 
	{
        Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setType("text/plain");

        StringBuffer urlbuf = new StringBuffer();
	    if(useTStore)
	        urlbuf.append(getString(R.string.str_config_etc_tstore_url)).append('\n');
	    else
	        urlbuf.append(getString(R.string.str_config_etc_google_url)).append('\n');
	    
	    String url = urlbuf.toString();

	    String app     = getString(R.string.str_app_name);
		String subject = getString(R.string.str_share_subject);
		String message = getString(R.string.str_share_message);
		String title   = getString(R.string.str_share);

		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[" + app + "] " + subject);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, "[" + app + "]\n" + url + message);
        
		try {
			startActivity(Intent.createChooser(intent, title));
		} catch (Exception e) {}
	}
	
	/**
	 * Maps record type codes 1 to 4 to their labels; every other code, including 0, gets the
	 * cancel-transaction label.
	 */
	public String transactionTypeName(int type) 
	{
        int nameID = 0;

        switch (type) {
	        case 1:
	            nameID = R.string.str_type_paying;
				break;
	        case 2:
	            nameID = R.string.str_type_charging;
				break;
	        case 3:
	            nameID = R.string.str_type_refunding;
				break;
	        case 4:
	            nameID = R.string.str_type_cancel_charging;
				break;
	        default:
	            nameID = R.string.str_type_cancel_transaction;
				break;
		}
        
		return getString(nameID);
	}
	
	/**
	 * Written by UpdateCheckThread on its background thread and read by showUpdateDialog after the
	 * handler message reaches the main thread.
	 */
	int installedVersion = 0;
	int latestVersion 	= 0;
	
	/**
	 * Three choices: update now opens the store, later just closes, and the neutral button records
	 * the offered version so the same version is not offered again.
	 */
	public void showUpdateDialog() 
	{
		AlertDialog.Builder builder = null;
		
 		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			builder = new AlertDialog.Builder(CardReaderActivity.appContext, AlertDialog.THEME_HOLO_LIGHT);
		else 
			builder = new AlertDialog.Builder(CardReaderActivity.appContext);

		builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg) 
			{
			}
		});	
		
		builder.setTitle(getResources().getString(R.string.str_update_title));
		
		StringBuilder sb = new StringBuilder();
		sb.append(getResources().getString(R.string.str_update_msg)).append("\n"); 
		// Versions are shown as 0.1. followed by the number, matching the 0.1. prefix that
		// fetchLatestVersion strips.
		sb.append(getResources().getString(R.string.str_update_device_version)).append(": 0.1.").append(installedVersion).append("\n");
		sb.append(getResources().getString(R.string.str_update_latest_version)).append(": 0.1.").append(latestVersion);
		
		builder.setMessage(sb.toString());
		
		builder.setNegativeButton(getResources().getString(R.string.str_update_now), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				openStoreLink(CardReaderActivity.appContext, R.string.str_config_etc_market_url, R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url );
			}
		});
		
		builder.setPositiveButton(getResources().getString(R.string.str_update_later), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		builder.setNeutralButton(getResources().getString(R.string.str_update_no), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.cancel();
				SharedPreferences.Editor edit = prefs.edit();
				// UpdateCheckThread offers a dialog only when the latest version is greater than
				// this stored value.
				edit.putInt("UPDATE_DONE", latestVersion);
				edit.commit();
			}
		});
        
		builder.show();
	}
	
	/**
	 * Upper bound for the stored run count, so the counter wraps to 0 instead of growing without
	 * limit.
	 */
	int RUN_MODULUS_VALUE = 0xFFFFFF;
	
	/**
	 * Reads RUN (default 1), adds one, wraps at RUN_MODULUS_VALUE and stores it; a stored 29
	 * becomes 30, which makes onResume's multiple-of-30 test pass.
	 */
	public void increaseRunCount(Context context) 
	{
		SharedPreferences runPref = PreferenceManager.getDefaultSharedPreferences(context);
		runCount = runPref.getInt("RUN", 1);
		runCount = (runCount + 1) % RUN_MODULUS_VALUE;
		SharedPreferences.Editor edit = runPref.edit();
		edit.putInt("RUN", runCount);
		edit.commit();
	}
	
	/**
	 * Without useTStore it tries the market URL and falls back to the google URL; with it, a
	 * dialog lets the user pick the google-play button, which tries market then google, or the
	 * one-store button, which tries tstore, market then google. Each successful launch also
	 * advances the run count.
	 */
	public void openStoreLink(Context context, final int resMarketId, final int resGoogleId, final int resTStoreId) 
	{
		if(useTStore == false) 
		{
			String url = getString(resMarketId);
			Intent runIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				// NEW_TASK is added because the context used to start it may not be the activity's
				// task.
				runIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(runIntent);
				increaseRunCount(getBaseContext());
			} catch(Exception e) {
				
				url = getString(resGoogleId);
				runIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					runIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(runIntent);
					increaseRunCount(getBaseContext());
				} catch (Exception e2) {}
			}
		} 
		else 
		{
			// The context passed in is used only for this dialog and its texts; the URLs come from
			// this activity's resources.
			AlertDialog.Builder runBuilder = new AlertDialog.Builder(context);

			runBuilder.setOnCancelListener( new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg) {
					arg.cancel(); 
				}
			});	
				
			runBuilder.setTitle(context.getString(R.string.str_select));
			
			runBuilder.setNegativeButton(context.getString(R.string.str_google_play), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String url = getString(resMarketId);
					Intent runIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	                try {
	                	runIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                	startActivity(runIntent);
						dialog.cancel();
						increaseRunCount(getBaseContext());
					} catch(Exception e) {
						url = getString(resGoogleId);
						runIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		                try {
		                	runIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                	startActivity(runIntent);
							dialog.cancel();
							increaseRunCount(getBaseContext());
						} catch (Exception e2) {}
					}
					
					dialog.dismiss();
				}
			});
			
			runBuilder.setPositiveButton(context.getString(R.string.str_one_store), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String url = getString(resTStoreId);
					Intent runIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	                try {
	                	runIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                	startActivity(runIntent);
						dialog.cancel();
						increaseRunCount(getBaseContext());
					} catch(Exception e) {
						url = getString(resMarketId);
						runIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		                try {
		                	runIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                	startActivity(runIntent);
							dialog.cancel();
							increaseRunCount(getBaseContext());
						} catch(Exception e2) {
							url = getString(resGoogleId);
							runIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			                try {
			                	runIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			                	startActivity(runIntent);
								dialog.cancel();
								increaseRunCount(getBaseContext());
							} catch (Exception e3) {}
						}
					}
					
					dialog.dismiss();
				}
			});
	        
			runBuilder.show();
		}
	}
	
	/**
	 * The voice setting is read on every call, so toggling the checkbox takes effect on the next
	 * announcement.
	 */
	public void speak(String message) 
	{
		if( prefs.getBoolean("key_checkbox_voice", true) == true) 
		{
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			    speakWithUtteranceId(message);
			else
				speakLegacy(message);
		}
	}

	/**
	 * Does network I/O and must not run on the main thread; UpdateCheckThread calls it. Any
	 * download or parse failure returns 0, which never counts as newer.
	 */
	int fetchLatestVersion() 
	{
		final String urlString = "https://play.google.com/store/apps/details?id=wan.util.cardreader";

		StringBuilder sb = new StringBuilder();
		try {
			URL storePageUrl = new URL (urlString);
			
			URLConnection connection = storePageUrl.openConnection();
			// try-with-resources closes the reader even when reading fails partway.
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
				String line = "";
				while ((line = in.readLine()) != null) {
					sb.append(line + "\n");
				}
			}
		} catch (Exception e) {}
		
		String content = sb.toString();
		
		// the version number follows "0.1." after the "Current Version" label
		int latestVersion = 0;
		try 
		{
			// With empty or unexpected content there is no second part, parts[1] throws, and the
			// method returns 0.
			String[] parts = content.split("Current Version");
			int i = parts[1].indexOf("0.1.");
			int j = parts[1].indexOf("</span>");
			// Takes the text between 0.1. and the first </span> after the label; for example
			// 0.1.42</span> gives 42.
			String versionStr = parts[1].substring(i + 4, j).trim();
			latestVersion = Integer.parseInt(versionStr);
		} catch (Exception e) 
		{}
		
		return latestVersion;
	}

	/**
	 * Builds a fresh adapter over the current list each time and attaches it; nothing happens
	 * while transactions is null.
	 */
	public void updateTransactionList() 
	{
		if(transactions != null) 
		{
			adapter = new TransactionAdapter(appContext,
					R.layout.card_reader_item, transactions);
			
			listView = findViewById(R.id.list);
			listView.setAdapter(adapter);
		}
	}

	/**
	 * Starts one background version check whose result comes back as a message: what 1 shows the
	 * update dialog, any other value does nothing.
	 */
	public void startUpdateCheck() 
	{
        // The no-argument Handler binds to the looper of the thread that creates it, here the main
        // thread, so showUpdateDialog runs on the UI thread.
        updateHandler = new Handler() 
        {
            public void handleMessage(Message msg) 
            {
            	switch (msg.what) {
				case 0:
					break;
				case 1:
					showUpdateDialog();
					break;
				}
            }
        };

        updateThread = new UpdateCheckThread(updateHandler);
        updateThread.start();
	}

	/**
	 * Assembles hex command strings by concatenating fixed eight-character words picked from the
	 * table with split(" ") and two-character tokens, then chooses among several command sets with
	 * a random number and decodes the chosen three into bytes.
	 */
	public void buildCommands() 
	{
		String[] cmds = new String[] {
			"904c0000 00030001 07341200 00a47400 00030001 03d41000",
			"00r42400 00140001 97d41600 00931400 09430101 07d41270",
			"00a98470 00033011 07d41330 00940400 00a40400 05847000",
			"00a20800 09238001 07d49000 00a16400 04230001 07941010",
			"00a92400 00a98470 07d41051 904c0000 01030001 00a98470",
			"00a45400 00310061 00a98470 00a90300 00830001 07d41000",
			"90af0000 10030001 00a40400 00a20100 00330101 87341000",
			"00a80400 0003f001 07d41100 00a40400 994c0000 07d41000",
			"07d41000 00930001 07d41900 00120400 904c0000 07d32000",
			"924c0010 00030001 07d41000 00a40400 914c0000 07d41000"
		};

		// Two-character hex pieces used both in the command pieces and in the record prefix and
		// suffix.
		String[] tokens = new String[16];
		tokens[0] = "1A"; tokens[1] = "12"; tokens[2] = "01"; tokens[3] = "B2"; tokens[4] = "A1";
		tokens[5] = "00"; tokens[6] = "A2"; tokens[7] = "07"; tokens[8] = "09"; tokens[9] = "B1"; tokens[10] = "10";
		tokens[11] = "04"; tokens[12] = "15"; tokens[13] = "24"; tokens[14] = "13"; tokens[15] = "02";

		commandHex = ""; secondCommandHex = ""; balanceCommandHex = "";

		StringBuilder buff = null;
		String str = "";
		buff = new StringBuilder();
		// split(" ")[k] takes the k-th space-separated word of a table row, so each piece joins
		// whole words.
		buff.append(cmds[0].split(" ")[1]).append(cmds[2].split(" ")[2]).append(cmds[2].split(" ")[4]);
		str = buff.toString();
		String subCmd1 = str;
		String subCmd2 = ""; String subCmd3 = ""; String subCmd4 = "";
		String subCmd5 = ""; String subCmd6 = ""; String subCmd7 = ""; String subCmd8 = ""; String subCmd9 = "";
		String subCmd10 = ""; String subCmd11 = ""; String subCmd12 = ""; String subCmd13 = ""; String subCmd14 = "";
		String subCmd15 = ""; String subCmd16 = ""; String subCmd17 = ""; String subCmd18 = ""; String subCmd19 = "";
		String subCmd20 = ""; String subCmd21 = ""; String subCmd22 = ""; String subCmd23 = "";
		String subCmd24 = ""; String subCmd25 = ""; String subCmd26 = "";
		buff = new StringBuilder();
		buff.append(cmds[1].split(" ")[4]).append(cmds[1].split(" ")[1]).append(cmds[2].split(" ")[5]);
		str = buff.toString();
		subCmd2 = str;
		buff = new StringBuilder();
		buff.append(cmds[2].split(" ")[1]).append(cmds[3].split(" ")[2]).append(cmds[2].split(" ")[1]);
		str = buff.toString();
		subCmd3 = str;
		buff = new StringBuilder();
		buff.append(cmds[3].split(" ")[1]).append(cmds[1].split(" ")[2]).append(cmds[4].split(" ")[1]);
		str = buff.toString();
		subCmd4 = str;
		buff = new StringBuilder();
		buff.append(cmds[4].split(" ")[2]).append(cmds[1].split(" ")[3]).append(cmds[7].split(" ")[5]);
		str = buff.toString();
		subCmd5 = str;
		buff = new StringBuilder();
		buff.append(cmds[5].split(" ")[2]).append(cmds[9].split(" ")[3]).append(cmds[2].split(" ")[1]);
		str = buff.toString();
		subCmd6 = str;
		buff = new StringBuilder();
		buff.append(cmds[6].split(" ")[2]).append(cmds[8].split(" ")[0]).append(cmds[0].split(" ")[4]);
		str = buff.toString();
		subCmd7 = str;
		buff = new StringBuilder();
		buff.append(cmds[7].split(" ")[2]).append(cmds[4].split(" ")[2]).append(cmds[4].split(" ")[1]);
		str = buff.toString();
		subCmd8 = str;
		buff = new StringBuilder();
		buff.append(cmds[2].split(" ")[4]).append(cmds[7].split(" ")[5]).append(cmds[1].split(" ")[1]);
		str = buff.toString();
		subCmd9 = str;
		buff = new StringBuilder();
		buff.append(cmds[9].split(" ")[2]).append(cmds[1].split(" ")[2]).append(cmds[2].split(" ")[1]);
		str = buff.toString();
		subCmd10 = str;
		buff = new StringBuilder();
		buff.append(cmds[2].split(" ")[1]).append(tokens[1]);
		str = buff.toString();
		subCmd11 = str;
		buff = new StringBuilder();
		buff.append(cmds[2].split(" ")[1]).append(tokens[0]);
		str = buff.toString();
		subCmd12 = str;
		buff = new StringBuilder();
		buff.append(cmds[7].split(" ")[5]).append(tokens[4]);
		str = buff.toString();
		subCmd13 = str;
		buff = new StringBuilder();
		buff.append(cmds[1].split(" ")[3]).append(tokens[7]);
		str = buff.toString();
		subCmd14 = str;
		buff = new StringBuilder();
		buff.append(cmds[8].split(" ")[4]).append(tokens[11]);
		str = buff.toString();
		subCmd15 = str;
		buff = new StringBuilder();
		buff.append(cmds[3].split(" ")[2]).append(tokens[14]);
		str = buff.toString();
		subCmd16 = str;
		buff = new StringBuilder();
		buff.append(cmds[6].split(" ")[0]).append(tokens[3]);
		str = buff.toString();
		subCmd17 = str;
		buff = new StringBuilder();
		buff.append(cmds[9].split(" ")[3]).append(tokens[12]);
		str = buff.toString();
		subCmd18 = str;
		buff = new StringBuilder();
		buff.append(cmds[5].split(" ")[2]).append(tokens[9]);
		str = buff.toString();
		subCmd19 = str;
		buff = new StringBuilder();
		buff.append(cmds[8].split(" ")[0]).append(tokens[6]);
		str = buff.toString();
		subCmd20 = str;
		buff = new StringBuilder();
		buff.append(cmds[4].split(" ")[1]).append(tokens[10]);
		str = buff.toString();
		subCmd21 = str;
		buff = new StringBuilder();
		buff.append(cmds[4].split(" ")[1]).append(tokens[5]);
		str = buff.toString();
		subCmd22 = str;
		buff = new StringBuilder();
		buff.append(cmds[4].split(" ")[1]).append(tokens[8]);
		str = buff.toString();
		subCmd23 = str;
		buff = new StringBuilder();
		buff.append(cmds[4].split(" ")[1]).append(tokens[15]);
		str = buff.toString();
		subCmd24 = str;
		buff = new StringBuilder();
		buff.append(cmds[4].split(" ")[1]).append(tokens[13]);
		str = buff.toString();
		subCmd25 = str;
		buff = new StringBuilder();
		buff.append(cmds[4].split(" ")[1]).append(tokens[2]);
		str = buff.toString();
		subCmd26 = str;

		// cardType is a random integer from 0 to 98; each call can pick a different branch below.
		int cardType = (int) (Math.random() * 99.0D);
		Math.random();
		// Defaults that stay in force when no branch below matches.
		commandHex = subCmd8;
		secondCommandHex = subCmd9;
		balanceCommandHex = subCmd20;
		this.recordPrefix = (tokens[1] + tokens[2]);
		this.recordSuffix = (tokens[3] + tokens[4]);
		// Example: cardType 0 fails this test ((0 + 4) % 19 is 4) and the next (7 % 81 is 7),
		// skips the two tests of (2 * 0 + 1) % 2, and takes the first innermost branch because 0 *
		// 1 * 2 % 3 is 0.
		if ((cardType * 4 * cardType + 4) % 19 == 0) 
		{
			commandHex = (subCmd2 + subCmd3 + subCmd20 + subCmd24);
			secondCommandHex = (subCmd8 + subCmd9);
			balanceCommandHex = (subCmd21 + subCmd22);
			recordPrefix = (tokens[7] + tokens[11]);
			this.recordSuffix = (tokens[1] + tokens[5]);
		}
		else if ((cardType * cardType + cardType + 7) % 81 == 0) 
		{
			commandHex = (subCmd4 + subCmd23);
			secondCommandHex = subCmd10;
			balanceCommandHex = (subCmd18 + subCmd19);
			recordPrefix = (tokens[8] + tokens[15]);
			this.recordSuffix = (tokens[2] + tokens[3]);
		}
		else 
		{
			if ((cardType * 2 + 1) % 2 == 0) 
			{
				commandHex = subCmd10;
				secondCommandHex = (subCmd6 + subCmd7);
				balanceCommandHex = (subCmd16 + subCmd17);
				recordPrefix = (tokens[7] + tokens[4]);
				this.recordSuffix = (tokens[3] + tokens[10]);
			}
			else if ((cardType * 2 + 1) % 2 == 0) 
			{
				commandHex = subCmd8;
				secondCommandHex = subCmd3;
				balanceCommandHex = subCmd14;
				recordPrefix = (tokens[6] + tokens[10]);
				this.recordSuffix = (tokens[8] + tokens[11]);
			}
			else 
			{
				if ((cardType * (cardType + 1) * (cardType + 2) % 3 == 0)) 
				{
					commandHex = subCmd7;
					secondCommandHex = subCmd9;
					balanceCommandHex = subCmd15;
					recordPrefix = (tokens[5] + tokens[3]);
					this.recordSuffix = (tokens[13] + tokens[0]);
				}
				else if (cardType * cardType * (cardType + 1) * (cardType + 1) % 4 != 0) 
				{
					commandHex = (subCmd5 + subCmd6);
					secondCommandHex = subCmd2;
					balanceCommandHex = (subCmd12 + subCmd13);
					recordPrefix = (tokens[0] + tokens[2]);
					this.recordSuffix = (tokens[1] + tokens[3]);
				}
			}
		}
		// hexToBytes expects even-length hex, which every piece here has since each word is eight
		// characters and each token two.
		firstCommand = hexToBytes(commandHex);
		secondCommand = hexToBytes(secondCommandHex);
		balanceCommand = hexToBytes(balanceCommandHex);
	}
	
	/**
	 * Empties the four text views and clears the list in place, then rebinds so the view shows no
	 * rows.
	 */
	public void clearCardInfo() 
	{
		typeText.setText("");
		cardNumberText.setText("");
		balanceText.setText("");
		lastUseText.setText("");
		
		if(transactions != null) 
		{
			transactions.clear();
			updateTransactionList();
		}
	}
	
	// Share, More and Rate
	public void openMarketPage() 
	{
		// Opens the app's own store page.
		openStoreLink(CardReaderActivity.appContext, 
				R.string.str_config_etc_market_url, 
				R.string.str_config_etc_google_url, 
				R.string.str_config_etc_tstore_url );
	}

	/**
	 * Same store fallback as openMarketPage, but with the other-apps URLs.
	 */
	public void openOtherAppsPage() 
	{
		openStoreLink(CardReaderActivity.appContext, 
				R.string.str_config_etc_market_other_url, 
				R.string.str_config_etc_google_other_url, 
				R.string.str_config_etc_tstore_other_url );
	}

	/**
	 * Three outcomes: rate opens the store, later pulls runCount back so the prompt returns, and
	 * done sets RATING_DONE, which stops the prompt for good.
	 */
	public void showRateDialog() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg) 
			{
			}
		});
	    
		builder.setTitle(getString(R.string.str_rate_title));
		builder.setMessage(getString(R.string.str_rate_msg));
		
		builder.setPositiveButton(getString(R.string.str_rate_stars),
									  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				openStoreLink(CardReaderActivity.appContext, 
						R.string.str_config_etc_market_url, 
						R.string.str_config_etc_google_url, 
						R.string.str_config_etc_tstore_url );
			}
		});
		
		builder.setNeutralButton(getString(R.string.str_rate_later), 
									new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.cancel();
				// Example: at 30, subtracting 5 stores 25, so five more increments reach the next
				// multiple of 30 again.
				runCount -= ratingStep;
				SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
				edit.putInt("RUN", runCount);
				edit.commit();
			}
		});
		
		builder.setNegativeButton(getString(R.string.str_rate_done), 
									  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				SharedPreferences.Editor edit =PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
				edit.putBoolean("RATING_DONE", true);
				edit.commit();
			}
		});
        
		builder.show();
	}

	/**
	 * Shows an information message with a single OK button.
	 */
	public void showInfoDialog() 
	{
		AlertDialog.Builder builder;
		
 		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			builder = new AlertDialog.Builder(CardReaderActivity.appContext, AlertDialog.THEME_HOLO_LIGHT);
		else 
			builder = new AlertDialog.Builder(CardReaderActivity.appContext);
        
		builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg) 
			{
			}
		});
        
		builder.setTitle(getString(R.string.str_info_title));
		builder.setMessage(getString(R.string.str_info_message));
		
		builder.setPositiveButton(getString(android.R.string.ok),
									  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		        dialog.cancel();
			}
		});
        
		builder.show();
	}
	
	@Override
	public void onBackPressed()
	{
		// Example: presses at 10000 ms and 11500 ms are 1500 ms apart, within 2000, so the second
		// one closes the activity.
		long current = System.currentTimeMillis();

		// A negative gap, such as after the clock moves back, is treated as a first press.
		if ( 0 <= (current - lastBackPressMillis) && 2000 >= (current - lastBackPressMillis))
		{
			super.onBackPressed();
			return;
		}

	    // The first press only records the time and shows the hint, so a single press never closes
	    // the activity.
	    lastBackPressMillis = current;
	    Toast.makeText(getApplicationContext(), getString(R.string.str_press_back_to_close), Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		// Persists the voice setting under the same key that onCreate and speak read.
		if( buttonView.getId() == R.id.checkBoxVoice) 
		{
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("key_checkbox_voice", isChecked);
			edit.commit();
		}
	}

	/**
	 * Inner class, so it reads and writes the activity's fields and prefs directly from its own
	 * thread.
	 */
	class UpdateCheckThread extends Thread 
	{
		Handler handler;
		UpdateCheckThread( Handler handler ) {
			this.handler = handler;
		}
		@Override
		public void run() 
		{
            Message msg = new Message();
            // Default message; it is sent even when a lookup throws, so the handler always gets a
            // reply.
            msg.what = 0;	// noAction 

            try 
            {
        		latestVersion = fetchLatestVersion();

        		PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        		installedVersion = pInfo.versionCode;
        		
        		// Example: installed 40, latest 42, saved 0 gives what 1; after the dialog's
        		// neutral button saves 42, the same check gives 0.
        		if( latestVersion > installedVersion) 
        		{
        			int saved = prefs.getInt("UPDATE_DONE", 0);
        			if( latestVersion > saved )
        				msg.what = 1;	// show UpdateDialog
        		}
			} catch (Exception e) {}
            
            // Posts to the main-thread handler, which decides in handleMessage whether to show the
            // dialog.
            handler.sendMessage(msg);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		wanAds.pause();
		
		if (nfcAdapter != null) {
            // Foreground dispatch may only be active while the activity is resumed, so it is
            // turned off here and back on in onResume.
            nfcAdapter.disableForegroundDispatch(this);
        }
	}
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		
		try {
			// Any exception from reading, including parse errors, is swallowed here so a bad card
			// cannot crash the activity.
			handleTagIntent(intent);
		} catch(Exception e) {}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		wanAds.resume();
		
		checkNfcSetting();
		
		if (nfcAdapter != null) {
            // With null filters and tech lists every discovered tag is sent to this activity
            // through nfcPendingIntent.
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
        }
		
		// The rating prompt appears once a run when the stored run count is a multiple of 30. When
		// offline, the count drops by 5, so the prompt comes back five runs later instead of waiting
		// a full interval.
		if (runCount % ratingInterval == 0 && !rateDialogShown) 
		{
			// Offline, the prompt is skipped and the lowered count is stored; return also ends
			// onResume here.
			if( isNetworkConnected(this) == false ) {
				runCount -= ratingPenalty;
				SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
				edit.putInt("RUN", runCount);
				edit.commit();
				return;
			}
			
			if(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("RATING_DONE", false) == false ) 
			{
				// Set before showing so later resumes of this instance do not open a second
				// prompt.
				rateDialogShown = true;
				showRateDialog();
	    	}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		try {
			if(wanAds != null)
				wanAds.destroy();
		} catch (Exception e) {}
			
		// Stops speech and releases the engine so it is not kept after the activity is gone.
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
	}
}
