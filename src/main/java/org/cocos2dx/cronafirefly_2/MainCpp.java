/*
 * Hosts the cocos2d-x game activity and connects native code to interstitial ads, Google Analytics
 * hits and Play in-app billing, consuming purchases so they can be bought again. onCreate stores
 * the activity in the static me, checks connectivity (starting an ad load when online), binds the
 * billing service explicitly to the Play Store package and fetches the tracker; once the service
 * connects, getPurchasedItems consumes anything already owned. A purchase runs from purchaseItem
 * through the Play purchase screen to onActivityResult, which consumes the item on a worker thread
 * and hands consume outcomes to native paymentDone on the GL thread. Native code polls getAdResult
 * and getPurchasingDone for the ad and purchase flags.
 */
package org.cocos2dx.cronafirefly_2;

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
	 * Becomes true when the ad flow ends, either because no ad could be shown or because the shown
	 * ad was dismissed; showAdmobJNI resets it.
	 */
	static boolean advertResult = false;
	/**
	 * Written only by setInternetConnection; interstitial exists only after this became true,
	 * which is why showAdmobJNI tests it first.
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
	 * Static handle to the running activity, so static methods called from native code and the
	 * consume threads can reach the UI and GL threads and the native callbacks.
	 */
	static Activity me;
	
    ServiceConnection mServiceConn = new ServiceConnection() {
    @Override
    public void onServiceDisconnected(ComponentName name) {
           mService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, 
       IBinder service) {
           // getPurchasedItems runs only after mService is assigned, because it calls the service
           // immediately.
           mService = IInAppBillingService.Stub.asInterface(service);
           getPurchasedItems();
    }
   };
	
	static String sku;
	/**
	 * Set false when a purchase starts, and set true alongside each paymentDone call in this
	 * class; native code polls it through getPurchasingDone.
	 */
	static boolean purchasingDone = false;
	/*---IN APP PURCHASE----*/

    static {
        // Loads the native game library at class initialisation, before any native method here can
        // be called.
        System.loadLibrary("cocos2dcpp");
    }
    
    @Override
	public void onStart() {
		super.onStart();
		// Sends an app-view hit each time the activity starts; mGaTracker was fetched in onCreate.
		HashMap<String,String> hitParameters = new HashMap<String,String>();
		hitParameters.put("&t", "appview");
		hitParameters.put("&cd", "Home Screen");
		mGaTracker.send(hitParameters);
	}
    
    public static void statScreen(String name){
    	// Sends a screen-view hit, where &t is the hit type and &cd the screen name.
    	Log.d("APP_ANAL", name + " +1");
		HashMap<String,String> hitParameters = new HashMap<String,String>();
		hitParameters.put("&t", "screenview");
		hitParameters.put("&cd", name);
		mGaTracker.send(hitParameters);
    }
    
    public static void statEvent(String category, String action, String label, int value){
    	// The int value is widened because the event builder takes a long.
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
    	// service and the ad listener.
    	me = this;   
    	testInternetConnection();
        super.onCreate(savedInstanceState);
        
        Intent serviceIntent = 
        new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, binding the Play Store's billing service
        // instead of resolving the action implicitly.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);  
        // Get Tracker.
        mGaTracker = GoogleAnalytics.getInstance(this).getTracker("YOUR_GA_TRACKING_ID");        
    }
    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        // The chooser arguments request RGB565 colour, no alpha, 16-bit depth and an 8-bit stencil
        // buffer.
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // MainCpp should create stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }
    
    public static boolean getAdResult(){
    	return advertResult;
    }
    
    public static boolean getPurchasingDone(){

    	return purchasingDone;
    }
    
    public static void showAdmobJNI() {
    	// Cleared before posting, so a poller sees false until the posted code skips the ad or
    	// onDismissScreen runs.
    	advertResult = false;
    	me.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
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
     * A null active network counts as offline; when online, a new interstitial starts loading.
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
     * Each call replaces the previous interstitial, so only the most recent one is shown or
     * reports events.
     */
    private void doReceiveAd(){
    	interstitial = new InterstitialAd(me, "YOUR_AD_UNIT_ID");
		AdRequest adRequest = new AdRequest();
		adRequest.addTestDevice("A07A43D8E078F2D3313813C30D0793FB");
		interstitial.setAdListener((AdListener)me);
		interstitial.loadAd(adRequest);
    }
    
    /**
     * One-shot retry: after 2000 ms the task cancels its Timer and reruns testInternetConnection
     * on the UI thread.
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
    	// Unbinds only while connected, as mService is null before onServiceConnected and after a
    	// disconnect.
    	if (mService != null) {
           unbindService(mServiceConn);
    	}
    }
    
    /**
     * Runs synchronously on the thread that delivers the service connection; on a RESPONSE_CODE of
     * 0 it starts one consuming thread per entry of the purchase data list.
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
    			final ArrayList<String> ownedSkus = 
    			        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    			ArrayList<String>  purchaseDataList = 
    			        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    			Log.d("APP_PURCHASING","owned " + ownedSkus.size());
    			
    			// Consume every owned purchase so it can be bought again
    			for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                   
                    try {
						JSONObject js = new JSONObject(purchaseData);
						String token = js.getString("purchaseToken");
						// The SKU at the same index belongs to that purchase; a missing SKU list
						// passes null on to the consume callback.
						String sku = null;
						if(ownedSkus != null)
							sku = ownedSkus.get(i);
						// Each consume runs on its own thread, keeping the binder call off the
						// main thread.
						consumePur(sku,token).start();
					} catch (JSONException e) {
						// A malformed entry is skipped and the remaining purchases are still
						// consumed.
						e.printStackTrace();
					}
                    
    			}
    			
    		}
    		
       }
    	catch(RemoteException e){
    		e.printStackTrace();
    	}
    }
    
    // The thread's name carries the purchase token
    private static Thread consumePur(final String sku, String token){
    	return new Thread(token){
			@Override
		    public void run() {
    			Log.d("APP_PURCHASING","CONSUMING PURCHASE");
    		    int resp;
				try {
					// A result of 0 means consumed; only then is the native consumePurchase called
					// on the GL thread with the SKU, which may be null, and any other result is
					// only logged.
					resp = mService.consumePurchase(3, "org.cocos2dx.cronafirefly_2", this.getName());
					Log.d("APP_PURCHASING","CONSUMING RESULT: " + resp);
					if(resp == 0){
						((Cocos2dxActivity)me).runOnGLThread(new Runnable(){
					          public void run() {
					        	((MainCpp)me).consumePurchase(sku);    
					          }
					        });
						
					}
				} catch (RemoteException e) {
					// A binder failure is only logged, and native code is not told.
					e.printStackTrace();
				}
    		    
		    }
		};
    }
    
    public static void purchaseItem(final String itemToPurchase){
    	// Cleared before requesting the buy intent, so native polling waits for this purchase's
    	// outcome.
    	purchasingDone = false;
    	
    	me.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
	    			Bundle buyIntentBundle = mService.getBuyIntent(3, "org.cocos2dx.cronafirefly_2", itemToPurchase, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
	    			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
	    			// A null buy intent is only logged and leaves purchasingDone false.
	    			if(pendingIntent == null){
	    				Log.d("APP","PENDING INTENT IS NULL");
	    			}
	    			else
	    				me.startIntentSenderForResult(pendingIntent.getIntentSender(),
	 				  1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
	 				  Integer.valueOf(0));
	    			
	        	} catch (RemoteException e) {
	    			e.printStackTrace();
	    			// Binder and send failures set the flag and report an empty item with false.
	    			purchasingDone = true;
	    			((MainCpp)me).paymentDone("",false);
	    		} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
					purchasingDone = true;
					((MainCpp)me).paymentDone("",false);
				}
				
			}
		});
    	
    	
    }
    
    /**
     * Native callback for items consumed at service connection, as opposed to paymentDone, which
     * reports a new purchase.
     */
    public native void consumePurchase(String item);
    
    public native void paymentDone(String item, boolean consume);
    
    protected void onActivityResult(int requestCode, 
    		  int resultCode, final Intent data) { 
    		   
    		  // Matches request code 1001 from purchaseItem; every other request code is ignored.
    		  if (requestCode == 1001) {    
    		        
    		    try {
    		    	Log.d("APP_AD","PAYMENT RESPONCE");
    		    	int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
    		      String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
    		      String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
    		      
    		      // On success the purchase is consumed on a new thread named by the token; result
    		      // 0 reports paymentDone(sku, true), a binder failure reports paymentDone(sku,
    		      // false), both on the GL thread, and other results are only logged.
    		      if (resultCode == RESULT_OK){
    		    	 
    		    	  JSONObject jo = new JSONObject(purchaseData);
    		          final String sku = jo.getString("productId");
    		          final String token = jo.getString("purchaseToken");
    		          new Thread(token){
    		        	    @Override
    		        	    public void run() {
    		        	    	try {
    		            			Log.d("APP_PURCHASING","CONSUMING PURCHASE");
    		            		    int resp;
		        					resp = mService.consumePurchase(3, "org.cocos2dx.cronafirefly_2", this.getName());
		        					Log.d("APP_PURCHASING","CONSUMING RESULT: " + resp);
		        					if(resp == 0){
		        						((Cocos2dxActivity)me).runOnGLThread(new Runnable(){
		        					          public void run() {
		        					        	 purchasingDone = true;
		        					        	 paymentDone(sku,true);      
		        					          }
		        					        });
		        					}
		        				} catch (RemoteException e) {
		        					e.printStackTrace();
		        					((Cocos2dxActivity)me).runOnGLThread(new Runnable(){
	        					          public void run() {
	        					        	 purchasingDone = true;
	        					        	 paymentDone(sku,false);      
	        					          }
	        					        });
		        				}
    		        	    }
    		        	}.start();
		    	  }
    		      else{
    		    	  Log.d("APP_AD","FAILED PAYMENT RESPONCE");
    		    	  // A cancelled or failed result is reported on the UI thread, unlike the GL
    		    	  // thread used by the other paths.
    		    	  me.runOnUiThread(new Runnable(){
    		 	          public void run() {
    		 	        	  purchasingDone = true;
    		 	        	  MainCpp.this.paymentDone("",false);
    		 	          }
    		 		      }); 
    		    	  
    		    }
    		    	
    		  } catch (JSONException ex) {
					Log.d("APP_AD","PAYMENT RESPONCE IN CATCH BLOCK JSON");
    				ex.printStackTrace();
    				// Unparsable purchase JSON is reported as a failed payment with an empty item
    				// on the GL thread.
    				this.runOnGLThread(new Runnable(){
     	          public void run() {
     	        	  purchasingDone = true;
     	        	  MainCpp.this.paymentDone("",false);
     	          }
     		      }); 
    		      } catch (Exception ex) {    		    	  
    		    	  Log.d("APP_AD","PAYMENT RESPONCE IN CATCH BLOCK");
    		    	  ex.printStackTrace();
    		    	  // Catches anything else, such as a null data intent, and reports a failed
    		    	  // payment the same way.
    		    	  this.runOnGLThread(new Runnable(){
    		 	          public void run() {
    		 	        	  purchasingDone = true;
    		 	        	  MainCpp.this.paymentDone("",false);
    		 	          }
    		 		      }); 
    		    }
    		  }
    	}
    
	@Override
	public void onDismissScreen(Ad arg0) {
		// Dismissing the ad ends the ad flow, and rechecking the connection loads the next
		// interstitial if online.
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
