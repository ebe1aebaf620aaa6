/*
 * Hosts the cocos2d-x game activity and connects native code to interstitial ads, Google Analytics
 * hits and Play in-app billing. onCreate stores the activity in the static me, checks connectivity
 * (which starts loading an interstitial when online), binds the billing service and fetches the
 * analytics tracker; the static methods called from native code rely on those fields afterwards.
 * The ad flow runs through advertResult: showAdmobJNI clears it, and either skipping the ad or
 * onDismissScreen sets it, while native code polls it with getAdResult. Purchases launch the Play
 * purchase screen with request code 1001, and several failure paths report back through the native
 * paymentDone.
 */
package org.cocos2dx.cronafirefly;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own AdListener, so each interstitial built in doReceiveAd reports load,
 * failure and dismiss events to the callbacks at the end of this class.
 */
public class MainCpp extends Cocos2dxActivity implements AdListener {
	
	/*---AD MOB----*/
	static InterstitialAd interstitial;
	/**
	 * Becomes true once the ad flow is over, either because no ad could be shown or because the
	 * shown ad was dismissed; showAdmobJNI resets it to false.
	 */
	static boolean advertResult = false;
	/**
	 * Written only by setInternetConnection; doReceiveAd runs only after this became true, which
	 * is why showAdmobJNI tests it before touching interstitial.
	 */
	static boolean hasInternetConnection = false;
	private native void adDone();
    /*---AD MOB----*/
	
	/*---ANALYTICS----*/
	private static Tracker mGaTracker;	
    /*---ANALYTICS----*/
    
    /*---IN APP PURCHASE----*/
	static IInAppBillingService mService;

	/**
	 * Static handle to the running activity, so static methods called from native code can reach
	 * the UI thread and instance methods; it is set first thing in onCreate.
	 */
	static Activity me;
	
    /**
     * Keeps mService in step with the binding: it is set when the billing service connects and
     * cleared when it disconnects, so billing calls depend on the connection having completed.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
    @Override
    public void onServiceDisconnected(ComponentName name) {
           mService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, 
       IBinder service) {
           mService = IInAppBillingService.Stub.asInterface(service);
    }
   };
	
	static String sku;
	/*---IN APP PURCHASE----*/

    static {
        // Loads the native game library when the class initialises, before any native method such
        // as paymentDone can be called.
        System.loadLibrary("cocos2dcpp");
    }
    
    @Override
	public void onStart() {
		super.onStart();
		// Sends an app-view hit with a fixed screen name each time the activity starts; onCreate
		// has already fetched mGaTracker by then.
		HashMap<String,String> hitParameters = new HashMap<String,String>();
		hitParameters.put("&t", "appview");
		hitParameters.put("&cd", "Home Screen");
		mGaTracker.send(hitParameters);
	}
    
    /**
     * Sends a screen-view hit; in the analytics hit protocol &t is the hit type and &cd the screen
     * name.
     */
    public static void statScreen(String name){
    	Log.d("APP_ANAL", name + " +1");
		HashMap<String,String> hitParameters = new HashMap<String,String>();
		hitParameters.put("&t", "screenview");
		hitParameters.put("&cd", name);
		mGaTracker.send(hitParameters);
    }
    
    /**
     * Logs, then sends an event hit; the int value is widened because the event builder takes a
     * long.
     */
    public static void statEvent(String category, String action, String label, int value){
    	Log.d("APP_ANAL", category + " " + action + " " +label + " " + String.valueOf(value));
    	mGaTracker.send(MapBuilder
			      .createEvent(category,     // Event category (required)
			                   action,   // Event action (required)
			                   label,   // Event label
			                   (long)value)            // Event value
			      .build());
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
    	// me must be set before testInternetConnection, which reads it for the connectivity
    	// service and as the ad listener.
    	me = this;   
    	testInternetConnection();
        super.onCreate(savedInstanceState);
        
        Intent serviceIntent = 
        new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Binding is asynchronous, so mService stays unset until mServiceConn.onServiceConnected
        // runs.
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);  
        // Get Tracker.
        mGaTracker = GoogleAnalytics.getInstance(this).getTracker("YOUR_GA_TRACKING_ID");        
    }
    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        // The chooser arguments request RGB565 colour, no alpha, a 16-bit depth buffer and an
        // 8-bit stencil buffer.
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // MainCpp should create stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }
    
    public static boolean getAdResult(){
    	return advertResult;
    }
    
    /**
     * Returns a constant false; purchase outcomes reach native code only through paymentDone.
     */
    public static boolean getPurchasingDone(){

    	return false;
    }
    
    public static void showAdmobJNI() {
    	// Cleared before posting to the UI thread, so a poller sees false until the posted code
    	// skips the ad or onDismissScreen runs.
    	advertResult = false;
    	me.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The short-circuit keeps interstitial from being dereferenced when offline,
				// because it is only created after a connection was seen.
				if(hasInternetConnection && interstitial.isReady()){
					Log.d("APP_AD","SHOWING AD");
			        interstitial.show();
				}else{
					Log.d("APP_AD","AD SKIPPED");
					advertResult = true;
				}
			}
		});
    }
    
    /**
     * A null active network counts as offline; when online, setInternetConnection starts a fresh
     * ad load.
     */
    public void testInternetConnection(){
    	ConnectivityManager cm =
		    (ConnectivityManager)me.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    	boolean isConnected = activeNetwork != null &&
    	                      activeNetwork.isConnectedOrConnecting();
    	if(isConnected){
    		Log.d("APP_AD","HAS INTERNET CONNECTION");
    		setInternetConnection(true);
    	}else{
    		Log.d("APP_AD","NO INTERNET CONNECTION");
    		setInternetConnection(false);
    	}
    }
    
    private void setInternetConnection(boolean connection){
    	hasInternetConnection = connection;
    	if(hasInternetConnection)
    		doReceiveAd();
    }
    
    /**
     * Each call replaces the previous interstitial, registers this activity as its listener and
     * starts loading; results arrive on onReceiveAd or onFailedToReceiveAd.
     */
    private void doReceiveAd(){
    	interstitial = new InterstitialAd(me, "YOUR_AD_UNIT_ID");
		AdRequest adRequest = new AdRequest();
		adRequest.addTestDevice("A07A43D8E078F2D3313813C30D0793FB");
		interstitial.setAdListener((AdListener)me);
		interstitial.loadAd(adRequest);
    }
    
    /**
     * One-shot retry: after 2000 ms the task cancels its own Timer and reruns
     * testInternetConnection on the UI thread, which loads a new interstitial if online.
     */
    private void runTimer(){
        Timer t = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
            	t.cancel();
            	me.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((MainCpp)me).testInternetConnection();
					}
				});
            }
        };

        t.schedule(tt, 2000);
		//make timer to call test internet and try again
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    /**
     * Queries owned in-app items synchronously over the billing binder and needs mService
     * connected; on a RESPONSE_CODE of 0 (success) it only logs how many items are owned.
     */
    public static void getPurchasedItems(){
    	try{
    		Log.d("APP_PURCHASING","GET PURITEMS");
    		Bundle ownedItems = mService.
    		   getPurchases(3, "org.cocos2dx.cronafirefly_2", 
    		      "inapp", null);
    		int response = ownedItems.getInt("RESPONSE_CODE");
    		if (response == 0) {
    			Log.d("APP_PURCHASING","GOT RESP0"+ownedItems.keySet());
    			ArrayList<String> ownedSkus = 
    			        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    			Log.d("APP_PURCHASING","owned " + ownedSkus.size());
    			if (ownedSkus.size() > 0) {
    				Log.d("APP_PURCHASING","IS PURCHASED");
    			}
    		}
    		
       }
    	catch(RemoteException e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Requests a buy intent on the UI thread and opens the purchase screen with request code 1001,
     * which onActivityResult matches; the fifth getBuyIntent argument is the developer payload.
     * Binder and send failures report paymentDone with an empty item and false.
     */
    public static void purchaseItem(final String itemToPurchase){
    	
    	me.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
	    			Bundle buyIntentBundle = mService.getBuyIntent(3, "org.cocos2dx.cronafirefly_2", itemToPurchase, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
	    			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
	    			if(pendingIntent != null)
	    				me.startIntentSenderForResult(pendingIntent.getIntentSender(),
	 				  1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
	 				  Integer.valueOf(0));
	    			
	        	} catch (RemoteException e) {
	    			e.printStackTrace();
	    			((MainCpp)me).paymentDone("",false);
	    		} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
					((MainCpp)me).paymentDone("",false);
				}
				
			}
		});
    	
    	
    }
    
    public native void paymentDone(String item, boolean consume);
    
    protected void onActivityResult(int requestCode, 
    		  int resultCode, Intent data) { 
    		   
    		  // Only the purchase launched by purchaseItem is handled; a non-OK result, unparsable
    		  // purchase JSON or any other exception reports a failed payment with an empty item.
    		  if (requestCode == 1001) {    
    		        
    		    try {
    		      int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
    		      String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
    		      String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
    		     
    		      if (resultCode == RESULT_OK){
    		    	 
    		    	  JSONObject jo = new JSONObject(purchaseData);
    		          String sku = jo.getString("productId");
    		          String token = jo.getString("purchaseToken");
		    	  }
    		      else{
    		    	  paymentDone("",false);
    		    }
    		    	
    		  } catch (JSONException ex) {
    				ex.printStackTrace();
    				paymentDone("",false);
    		      } catch (Exception ex) {    		    	  
    		    	  ex.printStackTrace();
    		    	  paymentDone("",false);
    		    }
    		  }
    	}
    
	@Override
	public void onDismissScreen(Ad arg0) {
		// Dismissing the shown ad ends the ad flow, and rechecking the connection loads the next
		// interstitial if still online.
		advertResult = true;
		testInternetConnection();
	}

	@Override
	public void onFailedToReceiveAd(Ad e, AdRequest.ErrorCode arg1) {
		// A failed load schedules a retry 2000 ms later through runTimer.
		runTimer();
	}

	@Override
	public void onLeaveApplication(Ad e) {
	}

	@Override
	public void onPresentScreen(Ad e) {
	}

	@Override
	public void onReceiveAd(Ad arg0) {
		Log.d("APP_AD","AD RECEIVED OK");
	}
}
