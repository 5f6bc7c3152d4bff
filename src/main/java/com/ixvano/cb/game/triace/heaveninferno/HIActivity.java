/*
 * Hosts the game on top of AskaActivity and offers device, network, sharing, hashing, encryption,
 * web view, keyboard and ad helpers for the game side to call. Lifecycle callbacks tie the shared
 * state together: onCreate starts push registration and the ad SDK connection, onResume registers
 * the battery receiver that onPause unregisters, and GCMIntentService writes the static
 * registration id back into this class. Text entry runs in KeyboardActivity and comes back through
 * onActivityResult; callers poll IsEndKeyboardActivity, then read GetEditText. The web view and
 * banner popups are created and dismissed on the UI thread.
 */
package com.ixvano.cb.game.triace.heaveninferno;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jb.Aska.AskaActivity;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.AnalyticsManager;
import jp.appAdForce.android.LtvManager;
import jp.noahapps.sdk.Noah;

public class HIActivity extends AskaActivity implements 
	Noah.OnConnectedListener,
	Noah.OnBannerListener,
	Noah.On15minutesListener,
	Noah.OnBannerViewListener,
	Noah.OnRewardViewListener,
	Noah.OnCommittedListener,
	Noah.OnReviewListener,
	Noah.OnDeletedListener,
	Noah.OnGUIDListener
{
	public static final String NOAH_APPID		= "YOUR_NOAH_APP_ID";
	public static final String NOAH_SECRETKEY	= "YOUR_NOAH_SECRET_KEY";
	public static final String NOAH_ACTIONID	= "YOUR_NOAH_ACTION_ID";
	public static final String GCM_PROJECT_ID	= "YOUR_GCM_SENDER_ID";
	/**
	 * Written by onCreate and by the GCMIntentService callbacks, and read back through
	 * GetGCMRegistrationID.
	 */
	public static String mRegistrationID;
	
	/**
	 * The charge state and charge fraction are filled only by mReceiver, while it is registered
	 * between onResume and onPause.
	 */
	protected int	mBatteryStatus;
	protected float	mBattery;
	protected String	mClipBoardText;
	protected String	mEditText;
	protected String	mGUID;
	/**
	 * True from StartKeyboardActivity until the result arrives in onActivityResult.
	 */
	protected boolean mKeyboardActivity;
	public static final int ONACTIVITYRESULT_REQCODE_KEYBOARDINPUT = 1002;
	/**
	 * Set in onCreate to the most recently created instance.
	 */
	public static HIActivity mInstance;
	
	protected PopupWindow mWebViewWindow;
	protected PopupWindow mBannerWindow;
	
	public BroadcastReceiver mReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context,Intent intent){
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
				int scale = intent.getIntExtra("scale", 0);
				int level = intent.getIntExtra("level",0);
				// The fraction of a full charge: level 45 with scale 100 gives 0.45.
				mBattery = (float)level / (float)scale;
				mBatteryStatus 	= intent.getIntExtra("status",0);
			}
		}
	};
	
	@Override 
 	public void onCreate(Bundle savedInstanceState){ 
		super.onCreate(savedInstanceState); 
		mInstance = this;
		
		
        // The device and manifest are checked before registration. Registration starts only when
        // no id is stored yet, and the new id arrives later in GCMIntentService.onRegistered.
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        mRegistrationID = GCMRegistrar.getRegistrationId(this);
        if ("".equals(mRegistrationID)){
        	GCMRegistrar.register(this, GCM_PROJECT_ID);
        }
        
		//------------------------------------
		//NOAH
        int offerMode = 0;
        Noah.connect(this, NOAH_APPID, NOAH_SECRETKEY,offerMode,NOAH_ACTIONID);
		
		//広告イベントタグのセット
		AdManager ad = new AdManager(this);
		ad.sendConversion();
	}
	
	@Override 
    protected void onResume(){
        super.onResume();
        //バッテリー情報のリスナーセット
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // This registration pairs with unregisterReceiver in onPause, so each resume registers the
        // receiver afresh.
        registerReceiver(mReceiver,filter);
        
		//広告イベントタグのセット
		AdManager ad = new AdManager(this);
		ad.sendReengagementConversion(this.getIntent());
		
		//アプリ起動回数などの取得
        AnalyticsManager.sendStartSession(this);
        
        //------------------------------------
        //NOAH
        
        int offerMode = 0;
        Noah.connect(this, NOAH_APPID, NOAH_SECRETKEY,offerMode,NOAH_ACTIONID);
        // Reapplies the GUID saved by NoahSendGUID after reconnecting; it is null until that
        // method has been called.
        Noah.setGUID(mGUID);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
		Noah.onPause();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The flag is cleared for any result code, so a cancelled input also ends polling and
		// leaves mEditText as the empty string set by StartKeyboardActivity.
		if (requestCode == ONACTIVITYRESULT_REQCODE_KEYBOARDINPUT){
			if (resultCode == RESULT_OK){
				mEditText = data.getStringExtra("EDITTEXT_DATA");
			}
			mKeyboardActivity = false;
		}
	}
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// Replacing the stored intent lets onResume pass the newest launch intent to
		// sendReengagementConversion.
		setIntent(intent);
	}
	public float GetBattery(){
		return mBattery;
	}
	public int GetBattery_State(){
		// Returns 1 only while the device is charging; full, discharging and unknown states all
		// give 0.
		return (mBatteryStatus == BatteryManager.BATTERY_STATUS_CHARGING ? 1 : 0);
	}
	public String GetApplicationVersion(){
		// Stays empty if the package lookup throws.
		String aVersion = "";
		PackageManager	ppm = getPackageManager();
		try{
			PackageInfo aAppInfo = ppm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES); 
			aVersion+=aAppInfo.versionName;
			
		}catch(PackageManager.NameNotFoundException e){
			
			e.printStackTrace();
		}
		return aVersion;	
	}
	public int GetNetworkStatus(){
		int aType	=	0;
		ConnectivityManager	aCM = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo aINFO	=	aCM.getActiveNetworkInfo();
		// Returns 0 when nothing is connected, 1 for Wi-Fi and 2 for any other connected type,
		// such as mobile data.
		if (aINFO != null && aINFO.isConnected()){
			//接続できるので、WIFI or WAN 
			aType	=	(aINFO.getType()==ConnectivityManager.TYPE_WIFI)?1:2;
		}else{
			//接続できない＝NONE
			aType	=	0;
		}
		return aType;
	}
	public void OpenBrowser(String aHandle){
	    Uri	aUri	=	Uri.parse(aHandle);
	    Intent	aIntent	=	new Intent(Intent.ACTION_VIEW,aUri);
	    startActivity(aIntent);
	    
	}
	public void ClipBoard(String text){
		// The text is kept in a field so that the Runnable, which runs later on the UI thread, can
		// read it.
		mClipBoardText = text;
		runOnUiThread(new Runnable(){
			public void run(){
				ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("", mClipBoardText);
				cm.setPrimaryClip(clip);
			}
		});
	}
	
	/**
	 * Scans the activities that have the launcher category and reports whether any of them belongs
	 * to the given package; a package with no launcher entry counts as absent.
	 */
	private boolean IsInstallPackage(String aName){
		final PackageManager pm = getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		 
		List<ResolveInfo> ai = pm.queryIntentActivities(intent, 0);
		if(ai == null){
		    return false;
		}
		for(ResolveInfo tmpInfo : ai){
		    if(tmpInfo.activityInfo.packageName.equals(aName)){
		        return true;
		    }
		}
		return false;
	}
	boolean IsInstalledLine(){
		return IsInstallPackage("jp.naver.line.android");
	}
	void InviteByLine(String text){
		try{
			String aURL = URLEncoder.encode(text, "utf-8");
			
			Intent intent = new Intent();
			
			intent.setAction(Intent.ACTION_VIEW);
			
			intent.setData(Uri.parse("line://msg/text/" + aURL));
			
			startActivity(intent);
		}
		
		catch (UnsupportedEncodingException e){
			
		}
	}
	boolean IsLoginTwitter(){
		return IsInstallPackage("com.twitter.android");
	}
	void InviteByTwitter(String text){
		// The intent is aimed at that package directly, and IsLoginTwitter reports whether the
		// package has a launcher entry.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setPackage("com.twitter.android");
		intent.setType("image/png");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		 
		startActivity(intent);
	}
	void InviteBySMS(String text){
		Intent	aIntent = new Intent(Intent.ACTION_SENDTO);
		final Uri SMS_URI = Uri.parse("sms:");
		aIntent.setData(SMS_URI);
		aIntent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(aIntent);
	}
	void OpenMail(String aAdr,String aTitle,String aText){
		Intent	aIntent = new Intent();
		aIntent.setAction(Intent.ACTION_SENDTO);
		aIntent.setData(Uri.parse("mailto:"+aAdr));
		aIntent.putExtra(Intent.EXTRA_SUBJECT, aTitle);
		aIntent.putExtra(Intent.EXTRA_TEXT, aText);
		startActivity(aIntent);
	}
	String GetDeviceToken(){
		//IDを保持
		SharedPreferences 	aPref 	= getPreferences(MODE_PRIVATE);
		// When nothing is stored, the default comes back. The check below then creates a random
		// UUID and commits it under the same key, so later calls reuse it.
		String 				aID		= aPref.getString("UniqueUserID", "");
		if (aID==""){
			aID = UUID.randomUUID().toString();
			SharedPreferences.Editor	aEditor	= aPref.edit();
			aEditor.putString("UniqueUserID", aID);
			aEditor.commit();
		}
		return aID;
	}
	String GetGCMRegistrationID(){
		return mRegistrationID;
	}
	
	long GetDeviceFreeSize(){
		// Stays 0 when external storage is neither mounted nor mounted read-only.
		long	freeByteSize = 0;
		String mediaStatus = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(mediaStatus) ||
		                Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaStatus)) {
		        File rootPath = android.os.Environment.getExternalStorageDirectory();
		        freeByteSize = rootPath.getFreeSpace();
		}
		return freeByteSize;
	}
	boolean ClearCache(String path){
		boolean	result 	= false;
		Runtime		runtime = Runtime.getRuntime();
		try{
			// Deletes the path recursively in a child process. The result is true only for exit
			// code 0, and an I/O error or an interruption returns false.
			Process	process = runtime.exec(new String[]{"rm", "-R", path});
			result = (process.waitFor() == 0);
			process.destroy();
		}catch(IOException | InterruptedException e){
			result	= false;
		}
		return result;
	}
	
	void StartKeyboardActivity(int	aInputType,int aMaxLines,int aMaxLength){
		// The static fields are set before startActivityForResult because KeyboardActivity reads
		// them in its onCreate.
		KeyboardActivity.mInputType = aInputType;
		KeyboardActivity.mMaxLines = aMaxLines;
		KeyboardActivity.mMaxLength = aMaxLength;
		Intent aIntent = new Intent(this,KeyboardActivity.class);
		startActivityForResult(aIntent, ONACTIVITYRESULT_REQCODE_KEYBOARDINPUT);
		// Clearing the text and raising the flag mark an input session as in progress;
		// onActivityResult ends it.
		mEditText = "";
		mKeyboardActivity = true;
	}
	boolean	IsEndKeyboardActivity(){
		return (mKeyboardActivity == false);
	}
	
	String	GetEditText(){
		return mEditText;
	}
	
	/**
	 * Renders the digest as lowercase hex with two digits per byte: 0x0A gives "a", which is
	 * padded to "0a", and byte -1 is masked to 255, giving "ff". A SHA-256 result is therefore 64
	 * characters, or empty if the algorithm is unavailable.
	 */
	String GetHash_SHA256(byte[] aRaw){
		String	aResult	= "";
		try{
			MessageDigest	digest = MessageDigest.getInstance("SHA-256");
			digest.update(aRaw);
			byte hash[] = digest.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < hash.length; i++) {
			    String hex = Integer.toHexString(0xFF & hash[i]);
			    if (hex.length() == 1){
			    	hexString.append("0");
			    }
			    hexString.append(hex);
			}
			aResult = hexString.toString();
		}catch (NoSuchAlgorithmException e){
			aResult	="";
		}
		return aResult;
	}
	
	/**
	 * Uses the same hex rendering as GetHash_SHA256, which gives 32 characters for MD5, or an
	 * empty string if the algorithm is unavailable.
	 */
	String GetHash_MD5(byte[] aRaw){
		String	aResult	= "";
		try{
			MessageDigest	digest = MessageDigest.getInstance("MD5");
			digest.update(aRaw);
			byte hash[] = digest.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < hash.length; i++) {
			    String hex = Integer.toHexString(0xFF & hash[i]);
			    if (hex.length() == 1){
			    	hexString.append("0");
			    }
			    hexString.append(hex);
			}
			aResult = hexString.toString();
		}catch (NoSuchAlgorithmException e){
			aResult	="";
		}
		return aResult;
	}
	/**
	 * Folds the 64 ASCII bytes of the key's SHA-256 hex string into 16 bytes. Byte i is added into
	 * raw[i % 16], so each slot sums four bytes and the sum wraps on byte overflow. The resulting
	 * 16 bytes form a 128-bit AES key.
	 */
	private byte[] getRawKey(String keyStr) {
	    // get raw key of 128bit
	
	    byte[] rawKey = GetHash_SHA256(keyStr.getBytes()).getBytes();
	    byte[] raw = new byte[16];
	
	    for (int i = 0; i < rawKey.length; i++)
	        raw[i % 16] += rawKey[i];
	
	    return raw;
	}
	public byte[] Encrypt_AES256(byte[] aSrc,String aKey){
	    byte[] 	output = null;
	    byte[]	raw	= null;
	    
	    try {
	        raw = getRawKey(aKey);
	        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
	        // Uses the provider's default mode and padding for "AES"; Decrypt_AES256 requests the
	        // same transformation string. Any exception returns null instead of propagating.
	        Cipher cipher = Cipher.getInstance("AES");
	        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
	        output = cipher.doFinal(aSrc);
	    } catch (Exception e) {
	        output = null;
	    }
	    return output;
	}
	
	/**
	 * Reverses Encrypt_AES256 with the same derived key; any exception, such as bad padding,
	 * yields null.
	 */
	public byte[] Decrypt_AES256(byte[] aSrc,String aKey){
	    byte[] 	output = null;
	    byte[]	raw	= null;
	    try {
	        raw = getRawKey(aKey);
	        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
	        Cipher cipher = Cipher.getInstance("AES");
	        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
	        output = cipher.doFinal(aSrc);
	    } catch (Exception e) {
	    	output	= null;
	    }
	    return output;
	}
	
	public void ExitApplication(){
		String modelName = Build.MODEL;
		// A model name containing "Nexus" or "NEXUS" ends the whole process; every other model
		// only finishes this activity.
		if ((modelName.indexOf("Nexus") != -1) || (modelName.indexOf("NEXUS") != -1)){
			System.exit(0);
		}else{
			finish();
		}
	}
	public String GetDeviceName(){
		return Build.MODEL;
	}
	public String GetOSVersion(){
		return Build.VERSION.RELEASE;
	}
	
	public void ShowWebView(final String url,final int x,final int y,final int w,final int h){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only the first call builds and shows the window. While the window exists, a null
				// url dismisses it and any other url is ignored.
				if (mWebViewWindow == null){
					LinearLayout layout = new LinearLayout(HIActivity.this); 
					// An empty full-screen layout is added as the anchor for showAtLocation, which
					// places the popup at x, y from the top-left corner.
					HIActivity.this.addContentView(layout, new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
					mWebViewWindow = new PopupWindow(HIActivity.this);
					mWebViewWindow.setWidth(w);
					mWebViewWindow.setHeight(h);
					WebView webView = new WebView(HIActivity.this);
					webView.setWebViewClient(new WebViewClient());
					WebSettings settings = webView.getSettings();
					settings.setUseWideViewPort(true);
					settings.setLoadWithOverviewMode(true);
					// Consuming long clicks blocks the default long-press handling inside the
					// page.
					webView.setOnLongClickListener(new OnLongClickListener(){
						@Override
						public boolean onLongClick(View arg0) {
							return true;
						}
					});
					mWebViewWindow.setContentView(webView);
					mWebViewWindow.showAtLocation(layout, Gravity.TOP | Gravity.LEFT, x, y);
					mWebViewWindow.update();
					// The cache is cleared before loading, so the page is fetched fresh.
					webView.clearCache(true);
					webView.loadUrl(url);
				}else{
					if (url == null){
						mWebViewWindow.dismiss();
						mWebViewWindow = null;
					}
				}
			}
		});
	}
	
	public void FoxSendLtv(int	event_id,int user_id,int price){
		AdManager ad = new AdManager(this);
		LtvManager ltv = new LtvManager(ad);
		String	stringUserID = String.valueOf(user_id);
		// For a positive price only, the price parameter is attached and the purchase analytics
		// event is sent (amount price, quantity 1, currency JPY); the LTV conversion is sent in
		// every case.
		if (price > 0){
			String stringPrice = String.valueOf(price);
			ltv.addParam("_price",stringPrice);
			AnalyticsManager.sendEvent(this, "アプリ内課金", null, null, null, null, null, price, 1, "JPY");
		}
		ltv.sendLtvConversion(event_id, stringUserID);
	}
	
	public void NoahSendGUID(String user_id){
		// Stored so that onResume can reapply it after reconnecting.
		mGUID = user_id;
		Noah.setGUID(user_id);
	}
	
	//------------------------------------------------------
	//NOAH
	public void ShowBanner(final boolean	aVisible){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (aVisible){
					// A banner is requested only when none is shown, so repeated show calls don't
					// stack popups; if the SDK returns no view, nothing is displayed.
					View adView = (mBannerWindow == null) ? Noah.getBanner(100) : null;
					if (adView != null){
						LinearLayout layout = new LinearLayout(HIActivity.this); 
						HIActivity.this.addContentView(layout, new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
						mBannerWindow = new PopupWindow(HIActivity.this);
						mBannerWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						mBannerWindow.setBackgroundDrawable(null);
						LinearLayout view = new LinearLayout(HIActivity.this);
						view.addView(adView);
						mBannerWindow.setContentView(view);
						mBannerWindow.showAtLocation(layout, Gravity.TOP | Gravity.LEFT, 0, 0);
						mBannerWindow.update();
					}
				}else{
					// closeBanner runs even when no popup exists. The reference is cleared so that
					// the next show builds a new window.
					Noah.closeBanner();
					if (mBannerWindow != null){
						mBannerWindow.dismiss();
						mBannerWindow = null;
					}
				}
			}
		});
	}
	
	public boolean IsEnableOffer(){
		return Noah.getOfferFlag();
	}
	
	public void ShowOffer(String side){
		Intent intent = Noah.getOfferIntent(side, 1);
		// A null intent means nothing is started.
		if (intent!=null){
			startActivity(intent);
		}
	}
	
	@Override
	public void on15minutes() {
		
	}
	
	@Override
	public void onConnect(int error_code) {
		
	}
	@Override
	public void onBanner(int error_code) {
		// Only code 903 gets a reaction, which hides the banner through ShowBanner(false); every
		// other code is ignored.
		switch (error_code){
		case 903:
			ShowBanner(false);
			break;
		default:
			break;
		}
	}
	@Override
	public void onDelete(int error_code) {
		
	}
	@Override
	public void onBannerView(int error_code, View view) {
		
	}
	@Override
	public void onRewardView(int error_code, View view) {
		
	}
	@Override
	public void onCommit(int error_code, String uid) {
		
	}
	@Override
	public void onGUID(int error_code) {
		
	}
	@Override
	public void onReview(int error_code) {
		
	}
	//------------------------------------------------------
}
