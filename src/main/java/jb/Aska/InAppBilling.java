/*
 * Wraps the in-app billing service of the com.android.vending package (API version 3, item type
 * "inapp") for the native activity. StartSetup binds the service asynchronously, and the
 * connection callback later fills in the service reference and the v3 support flag. Every method
 * that talks to the service does so synchronously through that reference, so it must be called
 * only after the service has connected. A purchase takes two steps: PurchaseProduct launches the
 * purchase screen, then AskaActivity.onActivityResult passes the outcome to
 * SetPurchaseProductResult, where GetPurchaseProductResult picks it up. Product details and owned
 * purchases come back as flat string arrays with a fixed number of strings per item.
 */
package jb.Aska;

import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBilling {
	
	/**
	 * These values are compared with the RESPONSE_CODE integer found in the bundles the service
	 * returns.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;					//success
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;		//user pressed back or canceled a dialog
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;//billing API version is not supported for the type requested
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;	//requested product is not available for purchase
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR  = 5;	//invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for in-app billing in Android Market.
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;				//Fatal error during the API action
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7; //Failure to purchase since item is already owned
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;		//Failure to consume since item is not owned
	
	/**
	 * Set in onServiceConnected, and cleared on disconnect and in Dispose. The methods below call
	 * through it without a null check.
	 */
	IInAppBillingService m_IInAppBillingService;
	ServiceConnection m_ServiceConnection;
	
	NativeActivity m_Activity;
	
	//product information
	private static final int  SKUDETAIL_PRODUCTID   = 0;	//Key field
	/**
	 * These are offsets within each group of SKUDETAIL_MAX strings in the array RequestProduct
	 * returns. For example, the second product's price is at 1*5+4 = 9.
	 */
	private static final int  SKUDETAIL_TITLE       = 1;
	private static final int  SKUDETAIL_TYPE        = 2;
	private static final int  SKUDETAIL_DESCRIPTION = 3;	
	private static final int  SKUDETAIL_PRICE       = 4;
	private static final int  SKUDETAIL_MAX         = 5;
	public class PurchaseData{
		public int	  nResult;
		public int    nResponseCode;
		public String strSignature;
		public String strPurchaseData;
		public String[] strArray;
	}
	
	/**
	 * StartSetup sets this once the bind succeeds. m_bSupportV3 is set later, when the connection
	 * arrives, so right after setup CanPurchaseDevice can still report -2.
	 */
	boolean m_bInAppBillingAvailable;
	boolean m_bSupportV3;
	/**
	 * The most getSkuDetails calls RequestProduct makes in one call; StartSetup sets it to 4.
	 */
	int     m_nRequestProductRetryNum;
	
	/**
	 * SetPurchaseProductResult raises this flag and GetPurchaseProductResult lowers it, so each
	 * purchase result is handed out only once.
	 */
	boolean m_bFinishedPurchaseProduct;
	Object[] m_PurchaseProductResult;
	
	private static final String RESPONSE_CODE               = "RESPONSE_CODE";
	private static final String RESPONSE_DETAILS_LIST       = "DETAILS_LIST";
	private static final String RESPONSE_BUY_INTENT         = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_DATA_SIGNATURE_LIST= "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * The paging token that ReverifyProduct passes back to getPurchases to fetch the next page.
	 */
	private static final String RESPONSE_INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	
	private static final String SKUDETAIL_STR_PRODUCTID   = "productId";
	private static final String SKUDETAIL_STR_TITLE       = "title";
	private static final String SKUDETAIL_STR_TYPE        = "type";
	private static final String SKUDETAIL_STR_DESCRIPTION = "description";
	private static final String SKUDETAIL_STR_PRICE       = "price";

	private static final String PURCHASEDATA_STR_PURCHASETOKEN 	  = "purchaseToken";
	
	/**
	 * Returns 0 once the bind request is accepted, and -1 when no service resolves or bindService
	 * fails. A 0 only means binding has started; the connection itself arrives later through the
	 * callback below.
	 */
	public int StartSetup(NativeActivity activity){
		int ret = -1;
		m_nRequestProductRetryNum = 4;
		m_Activity  = activity;
		m_ServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				m_IInAppBillingService = null;
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				m_IInAppBillingService = IInAppBillingService.Stub.asInterface(service);
				
				int ret;
				try {
					// If this call throws, the callback returns early and m_bSupportV3 stays
					// false.
					ret = m_IInAppBillingService.isBillingSupported(3, m_Activity.getPackageName(), "inapp");
				} catch (RemoteException e) {
					Global.Printf("Exception: isBillingSupported");
					return;
				}
				
				if(ret != InAppBilling.BILLING_RESPONSE_RESULT_OK ){
					Global.Printf("Error: This device doesn't support in-app-billing v3 : " + ret );
				}else{
					m_bSupportV3 = true;
					Global.Printf("In-app Billing v3 is supported");
				}
			}
		};
		
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Limits the intent to the com.android.vending package, so only that package's service can
		// be bound.
		serviceIntent.setPackage("com.android.vending");
		List<ResolveInfo> list = activity.getPackageManager().queryIntentServices(serviceIntent, 0);
		if( list.isEmpty() ){
			Global.Printf("Error: In-app Billing is unavailable on device");
		}else{
			boolean bRet = activity.bindService(serviceIntent, m_ServiceConnection, Context.BIND_AUTO_CREATE);
			if(!bRet ){
				Global.Printf("Error: In-app Billing is unavailable on device");
			}else{
				m_bInAppBillingAvailable = true;
				Global.Printf("In-app Billing is available");
				ret = 0;
			}
		}
		
		return ret;
	}
	
	/**
	 * Clearing the connection field means a second Dispose skips unbindService.
	 */
	public void Dispose(NativeActivity activity){
		if(m_ServiceConnection != null ){
			activity.unbindService(m_ServiceConnection);
		}
		m_ServiceConnection = null;
		m_IInAppBillingService = null;
	}
	
	/**
	 * Returns -2 whenever v3 support is not yet confirmed, including before the connection
	 * arrives. It returns -1 when the bind did not succeed, and 0 only when both checks pass.
	 */
	public int CanPurchaseDevice(){
		if(!m_bSupportV3){
			return -2;
		}
		if(!m_bInAppBillingAvailable){
			return -1;
		}
		return 0;
	}
	
	/**
	 * Returns SKUDETAIL_MAX strings per product, so two products give an array of 10. It returns
	 * null on a remote exception, an error response code or an empty details list.
	 */
	public String[] RequestProduct(NativeActivity activity, String[] strProductNameArray){
		Bundle responseBundle = null;
		ArrayList<String> skuList = new ArrayList<>();
		String[] strProductArray = null;
		
		Global.Printf("==InAppBilling::RequestProduct==");
		
		int i;
		for(i=0;i<strProductNameArray.length;i++){
			Global.Printf(strProductNameArray[i]);
			skuList.add(strProductNameArray[i]);
		}
		
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST",skuList);
		int count =0;
		// Makes up to m_nRequestProductRetryNum calls and stops early once a response contains
		// DETAILS_LIST. After the loop, the bundle from the last attempt is the one used.
		for(;;){
			count++;
			if(count > m_nRequestProductRetryNum )break;
			try {
				responseBundle = m_IInAppBillingService.getSkuDetails(3,activity.getPackageName(),"inapp",query);
			} catch (RemoteException e) {
				Global.Printf("Exception: getSkuDetails");
				return strProductArray;
			}
			
			if( responseBundle.containsKey(RESPONSE_DETAILS_LIST) ){
				break;
			}
		}
		if(count >= m_nRequestProductRetryNum ){
			Global.Printf("Error: getSkuDetails  Failed. "+count + " retry");
		}
		
		int response = responseBundle.getInt(RESPONSE_CODE);
		if( response != InAppBilling.BILLING_RESPONSE_RESULT_OK ){
			Global.Printf("Error: response = "+response );
		}else{
			ArrayList<String> responseList =responseBundle.getStringArrayList(RESPONSE_DETAILS_LIST);
            int nResponseListSize = responseList.size();
            if( nResponseListSize > 0 ){
            	// Product groups follow the order of the service's details list, not the order of
            	// strProductNameArray.
            	strProductArray = new String[nResponseListSize * SKUDETAIL_MAX] ;
            	for(i=0;i<nResponseListSize;i++){
            		try {
    					JSONObject jObject = new JSONObject(responseList.get(i));
    					strProductArray[(i * SKUDETAIL_MAX) + SKUDETAIL_PRODUCTID]  = jObject.getString(SKUDETAIL_STR_PRODUCTID);
    					strProductArray[(i * SKUDETAIL_MAX) + SKUDETAIL_TITLE]       = jObject.getString(SKUDETAIL_STR_TITLE);
    					strProductArray[(i * SKUDETAIL_MAX) + SKUDETAIL_TYPE]        = jObject.getString(SKUDETAIL_STR_TYPE);
    					strProductArray[(i * SKUDETAIL_MAX) + SKUDETAIL_DESCRIPTION] = jObject.getString(SKUDETAIL_STR_DESCRIPTION);
    					strProductArray[(i * SKUDETAIL_MAX) + SKUDETAIL_PRICE]       = jObject.getString(SKUDETAIL_STR_PRICE);
					} catch (JSONException e) {
						Global.Printf("Exception: JSONObject");
					}
            	}
            }else{
            	Global.Printf("Faital Error: getSkuDetails() returned a bundle with neither an error nor a detail list.");
            }
		}
		return strProductArray;
	}
	
	/**
	 * Returns 0 once the purchase screen is launched, not when the purchase completes; the outcome
	 * arrives later through SetPurchaseProductResult. Other codes from getBuyIntent are passed
	 * through, e.g. 7 when the item is already owned. A remote exception or a send failure gives
	 * 6.
	 */
	public int PurchaseProduct(NativeActivity activity,String strSkuName){
		Bundle buyIntentBundle;
		int response;
		String strExtraData = "";
		try {
			buyIntentBundle = m_IInAppBillingService.getBuyIntent(3, activity.getPackageName(), strSkuName, "inapp", strExtraData);
		} catch (RemoteException e) {
			Global.Printf("Exception: getBuyIntent");
			return InAppBilling.BILLING_RESPONSE_RESULT_ERROR;
		}
		response = buyIntentBundle.getInt(RESPONSE_CODE);
		if (response != InAppBilling.BILLING_RESPONSE_RESULT_OK){
			Global.Printf("Warning: Response of getBuyIntent is " + response);
			return response;
		}
		
		PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
		try {
			// The request code routes the result back to AskaActivity.onActivityResult; the
			// fill-in intent is empty and all flags are 0.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), AskaActivity.ONACTIVITYRESULT_REQCODE_PURCHASEPRODUCT, new Intent(), 0, 0, 0);
			response = InAppBilling.BILLING_RESPONSE_RESULT_OK;
		} catch (IntentSender.SendIntentException e) {
			Global.Printf("Exception: startIntentSenderForResult");
			response = InAppBilling.BILLING_RESPONSE_RESULT_ERROR;
		} 
		return response;
	}
	/**
	 * Array layout: [0] result as an Integer (0 or -1), [1] response code as an Integer, [2]
	 * signature, [3] purchase JSON. Each call replaces any result not yet collected.
	 */
	public void SetPurchaseProductResult(int nResult, int responseCode, String strSignature, String strPurchaseData ){
		m_PurchaseProductResult = new Object[4];
		m_PurchaseProductResult[0] = nResult;
		m_PurchaseProductResult[1] = responseCode;
		m_PurchaseProductResult[2] = strSignature;
		m_PurchaseProductResult[3] = strPurchaseData;
		
		m_bFinishedPurchaseProduct = true;
	}
	
	/**
	 * Returns null until a new result arrives, then returns it once and lowers the flag, so the
	 * next call returns null again.
	 */
	public Object[] GetPurchaseProductResult(){
		Object[] strArray = null;
		if( m_bFinishedPurchaseProduct ){
			m_bFinishedPurchaseProduct = false;
			strArray = m_PurchaseProductResult;
		}
		return strArray;
	}
	
	/**
	 * strReceipt must be a JSON object whose "purchaseData" field holds the purchase JSON as a
	 * string, e.g. {"purchaseData":"{\"purchaseToken\":\"abc\"}"}; the token "abc" is then
	 * consumed. Returns the service's code, or 6 on a JSON or remote error.
	 */
	public int ConsumeProduct( NativeActivity activity,String strReceipt ){
		String strPurchaseDataJson = null;
		String strPurchaseToken = null;
		int response;
		try {
			JSONObject jReceipt  = new JSONObject(strReceipt);
			strPurchaseDataJson = jReceipt.getString("purchaseData");
			JSONObject jPurchaseData =  new JSONObject(strPurchaseDataJson);
			strPurchaseToken = jPurchaseData.getString(PURCHASEDATA_STR_PURCHASETOKEN);
			response = m_IInAppBillingService.consumePurchase(3, activity.getPackageName(), strPurchaseToken);
			if(response != InAppBilling.BILLING_RESPONSE_RESULT_OK ){
				Global.Printf("Error: ConsumeProduct Failed. " +response );
			}else{
				response = InAppBilling.BILLING_RESPONSE_RESULT_OK;
			}
		} catch (JSONException e) {
			Global.Printf("Exception: JSONObject");
			response = InAppBilling.BILLING_RESPONSE_RESULT_ERROR;
		} catch (RemoteException e) {
			Global.Printf("Exception: consumePurchase");
			response = InAppBilling.BILLING_RESPONSE_RESULT_ERROR;
		}
		return response;
	}
	
	/**
	 * Returns three strings for each owned item across all pages, in the order SKU, purchase JSON,
	 * signature. Two items give 6 entries, with the second item's signature at index 5. It returns
	 * null on any error and also when nothing is owned.
	 */
	public String [] ReverifyProduct(NativeActivity activity){
		Bundle ownedItems;
		ArrayList<String> resDataList = new ArrayList<>();
		String continueToken = null;
		int response;
		
		do{
			try{
				// The first call passes a null token; later calls pass the token from the previous
				// page.
				ownedItems= m_IInAppBillingService.getPurchases(3, activity.getPackageName(), "inapp", continueToken);
				
			}catch(RemoteException e){
				Global.Printf("Exception: getPurchases" );
				return null;
			}
			
			response = ownedItems.getInt(RESPONSE_CODE);
			if (response != InAppBilling.BILLING_RESPONSE_RESULT_OK){
				Global.Printf("Warning: Response of getPurchases is " + response);
				return null;
			}
			
			if (!ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_ITEM_LIST) ||
				!ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST) ||
				!ownedItems.containsKey(RESPONSE_INAPP_DATA_SIGNATURE_LIST)) {
				Global.Printf("Fatal Error: Bundle returned from getPurchases() doesn't contain required fields.");
				return null;
			}
			
			ArrayList<String> ownedSkus = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_ITEM_LIST);
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_DATA_SIGNATURE_LIST);

			// The three lists are read by the same index to build each group of three, so their
			// sizes must match.
			if (ownedSkus.size() != purchaseDataList.size() ||
				ownedSkus.size() != signatureList.size()) {
				Global.Printf("Fatal Error: Size of purchase list is wrong.");
				return null;
		    }
			int i, nDataNum;
			String strData;
			nDataNum = purchaseDataList.size();
			for(i = 0; i< nDataNum;i++){
				strData = ownedSkus.get(i);
				resDataList.add(strData);
				strData = purchaseDataList.get(i);
				resDataList.add(strData);
				strData = signatureList.get(i);
				resDataList.add(strData);
			}
			continueToken = ownedItems.getString(RESPONSE_INAPP_CONTINUATION_TOKEN);
		}while (!TextUtils.isEmpty(continueToken));
		
		String[] strArray = null;
		int nRDataSize = resDataList.size();
		if( nRDataSize > 0  ){
			strArray = new String[nRDataSize];
			for( int i=0;i<nRDataSize;i++){
				strArray[i] = resDataList.get(i);
			}
		}
		return strArray;
	}	
	
	/**
	 * Consumes every owned item, each by the purchase token in its purchase data.
	 */
	public void DebugConsumeAllProduct(NativeActivity activity){
		String[] owned = ReverifyProduct(activity);
		if( owned == null ){
			return;
		}
		// Starting at 1 and stepping by 3 visits each item's purchase JSON, with owned[i - 1]
		// being its SKU. A failure on one item is logged and the loop continues with the next.
		for(int i = 1; i < owned.length; i += 3){
			try {
				String strPurchaseToken = new JSONObject(owned[i]).getString(PURCHASEDATA_STR_PURCHASETOKEN);
				int response = m_IInAppBillingService.consumePurchase(3, activity.getPackageName(), strPurchaseToken);
				Global.Printf("DebugConsumeAllProduct: " + owned[i - 1] + " " + response);
			} catch (JSONException e) {
				Global.Printf("Exception: JSONObject");
			} catch (RemoteException e) {
				Global.Printf("Exception: consumePurchase");
			}
		}
	}
}
