/*
 * Runs the app as a native activity and keeps three helpers in static fields: in-app billing, an
 * HTTP client and an X.509 checker. onCreate builds each helper only when its field is null, and
 * onDestroy releases and clears them. The public methods are thin wrappers that pass straight
 * through to a helper, or return a fixed value when that helper is missing. A purchase started
 * through PurchaseProduct finishes in onActivityResult, which hands the outcome to InAppBilling.
 * Callers then collect that outcome by polling GetPurchaseProductResult.
 */
package jb.Aska;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;

public class AskaActivity extends NativeActivity {

	/**
	 * InAppBilling.PurchaseProduct passes this request code to startIntentSenderForResult.
	 * onActivityResult uses it to tell purchase results apart from other activity results.
	 */
	public static final int ONACTIVITYRESULT_REQCODE_PURCHASEPRODUCT=1001;

    /**
     * These fields are static, so every instance of the activity shares them. A recreated activity
     * reuses any helper still set and builds only the missing ones.
     */
    protected static InAppBilling m_InAppBilling;
    protected static HttpClientBridge m_HttpClient;
    protected static X509Bridge m_X509Checker;
    	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Global.Printf("AskaActivity::onCreate called");
		super.onCreate(savedInstanceState);
		
		if( m_InAppBilling == null ){
	    	m_InAppBilling = new InAppBilling();
	    	// A negative return means no billing service resolved or binding failed. The object is
	    	// kept anyway, so CanPurchaseDevice can report -1 or -2 instead of the wrappers
	    	// failing on null.
	    	int ret = m_InAppBilling.StartSetup(this);
	    	if( ret < 0 ){
	    		Global.Printf("Error: InAppBilling StartSetup failed.");
	    	}			
		}
		
		if( m_HttpClient == null ){
			m_HttpClient = new HttpClientBridge();
		}
		
		if( m_X509Checker == null ){
			m_X509Checker = new X509Bridge();
		}
	}

	@Override
	public void onDestroy() {
		Global.Printf("AskaActivity::onDestroy called");
		if( m_InAppBilling != null ){
			// Dispose unbinds the service connection before the reference is dropped.
			m_InAppBilling.Dispose(this);
			m_InAppBilling = null;
		}
		
		if( m_HttpClient != null ){
			m_HttpClient = null;
		}
		
		if( m_X509Checker != null ){
			m_X509Checker = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data){
		if( requestCode == ONACTIVITYRESULT_REQCODE_PURCHASEPRODUCT ){
			int responseCode, result;
			String strSignature,strPurchaseData;
			// The result is 0 (BILLING_RESPONSE_RESULT_OK) only when the activity returned
			// RESULT_OK, and -1 otherwise. The response code falls back to 0 when the extra is
			// absent.
			result = ( resultCode == Activity.RESULT_OK )?InAppBilling.BILLING_RESPONSE_RESULT_OK:-1;
			responseCode  = data.getIntExtra("RESPONSE_CODE", 0);
			strSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			strPurchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			
			// The stored result stays pending until GetPurchaseProductResult hands it out, once.
			m_InAppBilling.SetPurchaseProductResult(result,responseCode,strSignature,strPurchaseData);
		}
	}	
	
	/**
	 * With no billing helper, the int wrappers return -1 and the array wrappers return null.
	 */
	public int CanPurchaseDevice(){
		if( m_InAppBilling == null ){
			return -1;
		}
		return m_InAppBilling.CanPurchaseDevice();
	}
	public String[] RequestProduct(String[] strProductNameArray){
		if( m_InAppBilling == null ){
			return null;
		}
		return m_InAppBilling.RequestProduct(this,strProductNameArray);
	}
	public int PurchaseProduct(String strProductName){
		if( m_InAppBilling == null ){
			return -1;
		}
		return m_InAppBilling.PurchaseProduct(this,strProductName);
	}	
	public int ConsumeProduct(String strReceipt){
		if( m_InAppBilling == null ){
			return -1;
		}
		return m_InAppBilling.ConsumeProduct(this,strReceipt);
	}
		
	public String[] ReverifyProduct(){
		if( m_InAppBilling == null ){
			return null;
		}
		return m_InAppBilling.ReverifyProduct(this);
	}
	
	public Object [] GetPurchaseProductResult(){
		if(m_InAppBilling == null ){
			return null;
		}		
		return m_InAppBilling.GetPurchaseProductResult();
	}
	
	//-http
	public Boolean SetHttpUserAgent(String ua){
		// Returns FALSE only when there is no HTTP client; the user agent is applied from the next
		// request on.
		if( m_HttpClient == null ) return Boolean.FALSE;
		m_HttpClient.SetUserAgent(ua);
		return Boolean.TRUE;
	}
	public int HttpRequest(String url, int port, String serializedParam,boolean isPOST){
		if( m_HttpClient == null ) return -1;
		return m_HttpClient.RequestHttp(url,port,serializedParam,isPOST);
	}
	public int GetStatusCode(){
		// With no client this returns 0, the same value the client reports before any request or
		// after a failed one.
		if( m_HttpClient == null ) return 0;
		return m_HttpClient.GetStatusCode();
	}
	public String GetHttpHeader(){
		if( m_HttpClient == null ) return null;
		return m_HttpClient.GetHeader();
	}
	public int ReadHttpResponse(byte[] buf){
		// Returns the number of bytes copied into buf, or -1 for no client, end of body or a read
		// error.
		if( m_HttpClient == null ) return -1;
		return m_HttpClient.ReadResponse(buf);		
	}
	
	//-x509
	public Boolean InitX509(int count) {
		// Each X.509 wrapper returns FALSE when there is no checker and otherwise passes the
		// checker's answer through.
		if( m_X509Checker == null ) return Boolean.FALSE;
		return m_X509Checker.Init(count);
	}
	public Boolean AddDERX509(byte[] der, int len) {
		if( m_X509Checker == null ) return Boolean.FALSE;
		return m_X509Checker.AddDER(der, len);
	}
	public Boolean EvaluateX509() {
		if( m_X509Checker == null ) return Boolean.FALSE;
		return m_X509Checker.Evaluate();
	}	
}
