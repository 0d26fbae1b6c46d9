/*
 * Opens outside pages, a support mail form, a share sheet and store listings from a caller's
 * Activity. Methods taking a request code share one launch rule: a positive code wraps the intent
 * in a DialogSaveOpen dialog started for a result, while zero or below starts the intent at once.
 * getMailIntent and getTellAFriendIntent build the ACTION_SEND payloads, and the MARKET_ ids
 * choose which store link is used. Most of the actions then log an event when the caller is a
 * ViewCommon.
 */
package com.sydetro.handyphoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public class HandyPhotoSocial {

	private static final String URL_HANDYPHOTO_FACEBOOK = "http://www.facebook.com/pages/Photo-App/000000000000000";
	private static final String URL_HANDYPHOTO_TWITTER = "https://twitter.com/PhotoAppExample";
	private static final String URL_MARKET_GOOGLE_PLAY = "market://details?id=";
	private static final String HTTP_MARKET_GOOGLE_PLAY = "https://play.google.com/store/apps/details?id=";
	private static final String HTTP_MARKET_AMAZON_STORE = "http://www.amazon.com/gp/mas/dl/android?p=";
	private static final String URL_MARKET_AMAZON_STORE  = "http://www.amazon.com/gp/mas/dl/android?p=";

	private static final String HTTP_MARKET_SAMSUNG_APPS = "http://www.samsungapps.com/venus/topApps/topAppsDetail.as?productId=SAMSUNG_PRODUCT_ID";
	private static final String URL_MARKET_SAMSUNG_APPS = "samsungapps://ProductDetail/";
	
	private static final String URL_COMPANY_WEBSITE = "http://www.company.example";

	/**
	 * Ids for the market argument of tellAFriend, getTellAFriendIntent and rateUs. Only the first
	 * three have cases there, so the other ids add no link and open nothing.
	 */
	public static final int MARKET_SAMSUNG_APPS = 1;
	public static final int MARKET_GOOGLE_PLAY = 2;
	public static final int MARKET_AMAZON_STORE = 3;
	public static final int MARKET_REVIEW_ONLY = 4;
	public static final int MARKET_YANDEX_STORE = 5;
	
	/**
	  * creates intent to launch facebook page
	  */
	public static void likeUsOnFacebook(final Activity parent, final int startActivityRequest) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(URL_HANDYPHOTO_FACEBOOK));

		// start activity
		if (startActivityRequest > 0) {
			Intent dlg = DialogSaveOpen.createDialog(parent, intent, 0, R.drawable.facebook_icon_2);
			
			parent.startActivityForResult(dlg, startActivityRequest);
		} else {
			parent.startActivity(intent);
		}
		
		// Logging runs after the launch in both branches, and only when parent is a ViewCommon;
		// other activities launch without an event.
		if( parent instanceof ViewCommon ) {
			((ViewCommon)parent).flurryManagerLogEvent("User_Went_To_Facebook");
		}
	}

	/**
	  * creates intent to launch twitter page
	  */	  
	public static void followUsOnTwitter(final Activity parent, final int startActivityRequest) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(URL_HANDYPHOTO_TWITTER));

		// start activity
		if (startActivityRequest > 0) {
			Intent dlg = DialogSaveOpen.createDialog(parent, intent, 0, R.drawable.twitter_icon_2);
			
			parent.startActivityForResult(dlg, startActivityRequest);
		} else {
			parent.startActivity(intent);
		}
		
		if( parent instanceof ViewCommon ) {
			((ViewCommon)parent).flurryManagerLogEvent("User_Went_To_Twitter");
		}
	}

	/**
	  * creates intent to launch web site
	  */	  
	public static void visitWebsite(final Activity parent, final int startActivityRequest) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(URL_COMPANY_WEBSITE));

		// start activity
		if (startActivityRequest > 0) {
			// Passes 0 for both the text and the icon arguments. Unlike the social actions, this
			// one logs no event.
			Intent dlg = DialogSaveOpen.createDialog(parent, intent, 0, 0);
			parent.startActivityForResult(dlg, startActivityRequest);
		} else {
			parent.startActivity(intent);
		}
	}

	/**
	  *  creates intent to launch mail application
	  */	  
	public static void emailUs(final Activity parent, final int startActivityRequest) {
				
		// The mail intent is built fresh on each call, so its diagnostic block reflects the
		// current device and app version.
		Intent it = getMailIntent(parent);

		if (startActivityRequest > 0) {
			
			Intent dlg = DialogSaveOpen.createDialog(parent, it, R.string.ios_email_us_len8, R.drawable.email_panel_icon);			
			parent.startActivityForResult(dlg, startActivityRequest);
		} else {
			parent.startActivity(it);
		}
	}

	/**
	 * Gathers the device model, OS release and installed version name into a Japanese-language
	 * block that asks the user to write above it and not to change the details.
	 */
	public static void launchContactApp(Context context) {
		
		String message = "";
		
		String model = Build.MODEL;
				String OSVer = Build.VERSION.RELEASE;
		String versionName = "";
		// If the package lookup throws, the error is logged and versionName stays empty, so the
		// AppVer line is blank instead of the method failing.
		try {
			versionName = context.getPackageManager()
					.getPackageInfo(context.getPackageName(),
							0).versionName;
			
		} catch (Exception e) {
			SystemOperations.e("launchContactApp " + e);
		}
		
		// Layout: two blank lines for the user's text, a divider, the notice, then the OSVer,
		// AppVer and Device lines.
		message = "\n\n---------\n";
		message += " お問い合わせ内容を上記にご記入下さい\n";
		message += " 以下の情報は迅速な対 応のために必要な情報です。\n";
		message += " 変更しないでください。 \n";
		
        message += "OSVer: " + OSVer;
        message += "\nAppVer: " + versionName;
		message += "\nDevice: " + model;
	}
	
	/**
	  *  creates intent to launch sharing application
	  */	  
	public static void tellAFriend(final Activity parent, int market, final int startActivityRequest) {
        // market selects the store link appended to the shared text; see getTellAFriendIntent.
        Intent it = getTellAFriendIntent (parent, market);
		
		if (startActivityRequest > 0) {
			
			Intent dlg = DialogSaveOpen.createDialog(parent, it, R.string.ios_email_len5, R.drawable.email_panel_icon);			
			parent.startActivityForResult(dlg, startActivityRequest);
		} else {
			parent.startActivity(it);
		}
		
		if( parent instanceof ViewCommon ) {
			((ViewCommon)parent).flurryManagerLogEvent("Recommend");
		}	
	}

	/**
	 * Opens this package's store listing with startActivity and never uses the dialog. Market
	 * values other than the three store ids start nothing, but the rating event is still logged
	 * for a ViewCommon parent.
	 */
	public static void rateUs(final Activity parent, int market) {
		switch(market) {
		case MARKET_GOOGLE_PLAY:
			// Same form as URL_MARKET_GOOGLE_PLAY, built inline with the package name.
			parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details"
					+ "?id=" + parent.getPackageName())));
			break;
		case MARKET_AMAZON_STORE:
			parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_MARKET_AMAZON_STORE + parent.getPackageName())));
			break;
		case MARKET_SAMSUNG_APPS:
			// Uses the samsungapps scheme with the package name, not the web constant that the
			// share text uses.
			parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/"
					+ parent.getPackageName())));
			break;
		}
		if( parent instanceof ViewCommon ) {
			((ViewCommon)parent).flurryManagerLogEvent("Rate_HandyPhoto");
		}
	}
	
	/**
	 * Builds a plain-text ACTION_SEND to the support address with a fixed subject. The body starts
	 * with three blank lines so the user writes above a block listing the platform, OS release,
	 * device model, app name and app version.
	 */
	private static Intent getMailIntent( Activity parent ){
		Intent it = new Intent(android.content.Intent.ACTION_SEND);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.setType("text/plain");
		it.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@company.example" });
		
        String PLATFORM = "Android";
		String placeholder = "";
		placeholder = "=========================";
		placeholder += "\nDevice platform: " + PLATFORM;
		String os_system_version = Build.VERSION.RELEASE;
		placeholder += "\nSystem version: " + os_system_version;
		String device_model = SystemOperations.getDeviceName();
		placeholder += "\nDevice model: " + device_model;
		String application = SystemOperations.getAppName(parent);
		placeholder += "\nApplication: " + application;
		String application_version = SystemOperations.getAppVersion(parent);
		placeholder += "\nApplication version: " + application_version;
		placeholder += "\n=========================";
		String sBody = "\n\n\n" + placeholder;
		it.putExtra(android.content.Intent.EXTRA_TEXT, sBody);

		it.putExtra(Intent.EXTRA_SUBJECT, "HandyPhoto Android support");	
		
		return it;
	}
	/**
	 * The share text is the localized text_tell_a_friend string, then ": " and a store link.
	 * Google Play and Amazon links end with the package name; the Samsung link is the constant
	 * alone. Any other market id leaves only the localized text, which is logged before it is set
	 * as EXTRA_TEXT.
	 */
	public static Intent getTellAFriendIntent(Activity parent, int market) {
		Intent it = new Intent(android.content.Intent.ACTION_SEND);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.setType("text/plain");
		String textToFriend = parent.getString(R.string.text_tell_a_friend);
		switch(market) {
		case MARKET_GOOGLE_PLAY:
			textToFriend += ": " + HTTP_MARKET_GOOGLE_PLAY + parent.getPackageName();
			break;
		case MARKET_AMAZON_STORE:
			textToFriend += ": " + HTTP_MARKET_AMAZON_STORE + parent.getPackageName();
			break;
		case MARKET_SAMSUNG_APPS:
			textToFriend += ": " + HTTP_MARKET_SAMSUNG_APPS;
			break;
		}
		
		SystemOperations.ShowLog("handyphoto", "text to friend = " + textToFriend);
	
		it.putExtra(android.content.Intent.EXTRA_TEXT, textToFriend);

		return it;
	}

}
