/*
 * Shows the purchase screen. onCreateView reads the "points" and "callback" arguments and fills a
 * list with PurchaseItem rows from ResourceManager. While BladeActivity.ckeckBuyURL is empty and a
 * Wi-Fi or mobile connection is up, it also asks Interface_SDK.checkBuy for a payment URL; that
 * static result decides whether an extra button is shown, and the button opens the URL in a
 * full-screen WebView dialog. Each row's buy button passes its item to PurchaseManager along with
 * mPurchaseFinishedListener, which updates the shown points on success, or on failure posts an
 * error code through PurchaseResultAsync and shows a dialog. Closing removes the fragment, reports
 * jsCallback to BladeActivity and sets the video status to false; the end of either enter or exit
 * animation sets it back to true.
 */
package jp.co.evbelio.wol.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.interface_sdk.Interface_SDK;
import com.renvirio.wolnew.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.api.BladeApiClient;
import jp.co.evbelio.wol.api.BladeApiException;
import jp.co.evbelio.wol.events.BladeMovieStatusListener;
import jp.co.evbelio.wol.manager.DialogManager;
import jp.co.evbelio.wol.manager.PurchaseManager;
import jp.co.evbelio.wol.manager.ResourceManager;
import jp.co.evbelio.wol.purchase.PurchaseItem;
import jp.co.evbelio.wol.views.BladeWebView;
import jp.co.tordalix.util.Trace;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  課金画面のフラグメント
 *
 */
public class BladePurchaseFragment extends Fragment {

    /**
     * Also set as the root view's tag in onCreateView.
     */
    public static final String TAG = "FragmentPurchase";
    public static final int FRAGMENT_ID = 2;
    
    
    /**
     * Error codes sent as the "error" parameter by purchaseFailed; 80 is the fallback for any
     * result code that is not mapped.
     */
    public final static int PURCHASE_RESULT_FAILED = 80;
    public final static int PURCHASE_RESULT_NOT_INITIALIZED = 81;
    public final static int PURCHASE_RESULT_NOT_SUPPORTED = 82;
    public final static int PURCHASE_RESULT_RUNNING = 83;
    public final static int PURCHASE_RESULT_ACCEPT = 84;

    /**
     * Set through setPurchaseFragmentListener and may stay null, so every use checks it first.
     */
    private BladeMovieStatusListener mMovieListener;
    
    private Button mCloseButton;
    private ListView mPurchaseListView;
    private TextView mPointText;
    /**
     * Nothing in this class assigns it; onResume only re-enables and clears it when it is
     * non-null.
     */
    private View mClickPurchaseButton = null;
    public static Handler myHandler;

    /**
     * Taken from the "callback" argument and handed to BladeActivity.callbackPurchaseClose when
     * the screen closes.
     */
    private String jsCallback = "";
    
    /**
     * Taken from the "points" argument and shown in the R.id.jewel text in onViewCreated.
     */
    private String mChargePoints = "";
    TelephonyManager telephonyManager;
    ConnectivityManager manager;
    boolean isWifi;
    boolean isMobile;
	Button button;

	/**
	 * Raw string returned by Interface_SDK.checkBuy, parsed as JSON unless it equals "error".
	 */
	String checkBuy;
    
    static {
    	// The no-argument Handler binds to the Looper of the thread that initialises this class;
    	// message 1024 triggers onBackPressed on BladeActivity.mContext, posted through
    	// runOnUiThread so it runs on the UI thread.
    	myHandler = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
                switch (msg.what) {
                case 1024:
                	((FragmentActivity) BladeActivity.mContext).runOnUiThread(new Runnable() {
						public void run() {
		                	((FragmentActivity) BladeActivity.mContext).onBackPressed();
						}
					});
                break;
                }
                super.handleMessage(msg);
    		}
        };
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_purchase, container, false);
        view.setTag(TAG);

		// getArguments() must be non-null; a missing "points" or "callback" key yields null here.
		mChargePoints = getArguments().getString("points");

		jsCallback = getArguments().getString("callback");
        
        // Returning a null view leaves the fragment without UI, so onViewCreated is not called for
        // it.
        if (ResourceManager.isInitialize() == false) {
            view = null;
        } else {
            List<PurchaseItem> products = ResourceManager.getInstance().getPurchaseItems();
            
            // With no products, the alert is shown and this fragment is popped off the back stack
            // instead of showing an empty list.
            if (products == null || products.size() == 0) {
                String message = getString(R.string.purchase_no_products); 
                DialogManager.getInstance().showDialog(
                        getString(R.string.purchase_alert_title), message);
                getFragmentManager().popBackStack();
                
                view = null;
            } else {
                mPurchaseListView = (ListView)view.findViewById(R.id.purchase_list);
                mPurchaseListView.setScrollingCacheEnabled(false);
                ArrayAdapter<PurchaseItem> mAdapter = new PurchaseAdapter(getActivity(), R.layout.purchase_item, products);
                mPurchaseListView.setAdapter(mAdapter);
                
                manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                // isConnectedOrConnecting also counts a connection that is still being set up as
                // Wi-Fi.
                isWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();


                TelephonyManager telephonyManger = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                // A device without a phone radio never queries the mobile network, so isMobile
                // stays false there.
                if(telephonyManger.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE){
                    isMobile=false;
                } else{
                    isMobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
                }
                
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.go_9388_layout);
                button = (Button) view.findViewById(R.id.go_9388_button);
                // The query only runs while the static URL is still empty. Every attempt that
                // reaches checkBuy leaves either a payment URL or "error", so later openings reuse
                // that result. With neither Wi-Fi nor mobile, the URL stays empty and the query is
                // retried the next time the screen opens.
                if(BladeActivity.ckeckBuyURL.equals("")){
                	 if(isWifi){
                		 //連線為wifi
                		 checkBuy = new Interface_SDK().checkBuy(false, BladeActivity.uid, "wol", "1", "2", "1.2.26", "YOUR_CHECK_BUY_KEY", 3000);                		 
		                    Log.v("test", "結果: "+checkBuy);
	                    	if(checkBuy!="error"){
	                    		try {
	                    			// payment_url is stored before check_buy is read; any
	                    			// check_buy value other than "1" overwrites it with "error".
	                    			// For example, check_buy "0" gives URL "error" and flag false,
	                    			// so the layout below is hidden.
	                    			JSONObject myJsonObject = new JSONObject(checkBuy);
	                    			
		                        	BladeActivity.ckeckBuyURL = myJsonObject.getString("payment_url");
	                    			Log.v("test", "收到資料:"+myJsonObject.getString("check_buy"));
		                        	if(myJsonObject.getString("check_buy").equals("1")){
		                        		//顯示!
		                        		BladeActivity.checkBuyIsVisable=true;
		                        	}else{
		                        		BladeActivity.ckeckBuyURL = "error";
		                            	BladeActivity.checkBuyIsVisable = false;
		                        	}
	                    		} catch (JSONException e) {
	                    			BladeActivity.checkBuyIsVisable = false;
	                    			BladeActivity.ckeckBuyURL = "error";
	                    			e.printStackTrace();
	                    		}
	                    	}else{
	                    		//連線失敗
	                    		BladeActivity.ckeckBuyURL = "error";
	                        	BladeActivity.checkBuyIsVisable = false;
	                    	}
		                   
                    	
                	 }else{
                		 if(isMobile){
                			 //連線為行動網路
                    		 checkBuy = new Interface_SDK().checkBuy(false, BladeActivity.uid, "wol", "1", "1", "1.2.26", "YOUR_CHECK_BUY_KEY", 3000);
                    		 if(checkBuy!="error"){
 	                    		try {
 	                    			JSONObject myJsonObject = new JSONObject(checkBuy);
 	                    			
 		                        	BladeActivity.ckeckBuyURL = myJsonObject.getString("payment_url");
 	                    			Log.v("test", "收到資料:"+myJsonObject.getString("check_buy"));
 		                        	if(myJsonObject.getString("check_buy").equals("1")){
 		                        		//顯示!
 		                        		BladeActivity.checkBuyIsVisable=true;
 		                        	}else{
 		                        		BladeActivity.ckeckBuyURL = "error";
 		                            	BladeActivity.checkBuyIsVisable = false;
 		                        	}
 	                    		} catch (JSONException e) {
 	                    			BladeActivity.ckeckBuyURL = "error";
 	                    			BladeActivity.checkBuyIsVisable = false;
 	                    			e.printStackTrace();
 	                    		}
 	                    	}else{
 	                    		//連線失敗
 	                    		BladeActivity.ckeckBuyURL = "error";
 	                        	BladeActivity.checkBuyIsVisable = false;
 	                    	}
                     } 
                	}
                }
                // Both conditions are needed because the flag and the URL are static and may come
                // from an earlier opening of this screen.
                if(BladeActivity.checkBuyIsVisable && !BladeActivity.ckeckBuyURL.equals("error")){
    				 Log.v("test", "拿到的網址: "+BladeActivity.ckeckBuyURL);
    				layout.setVisibility(View.VISIBLE);
    			 }else{
    				layout.setVisibility(View.GONE);
    			 }
              //開啟webview
                button.setOnClickListener(new View.OnClickListener() {
      				
      				
      				@Override
      				public void onClick(View v) {
      					// Posting defers building the dialog until after the current click has
      					// been handled.
      					v.post(new Runnable() {
                              @SuppressLint("SetJavaScriptEnabled")
							@Override
                              public void run() {
            					
            						try {
            							final Dialog webViewDialog;
            							// The dialog is only built while the activity is not
            							// finishing, so it is never attached to a window that is
            							// going away.
            							if (!getActivity().isFinishing()) {
    				    					webViewDialog = new Dialog(getActivity(), R.style.Dialog_Fullscreen);
    				    			        webViewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    				    			        webViewDialog.setContentView(R.layout.dialogwin);
    				    			        webViewDialog.setCancelable(true);
    				    			        final WebView popWinWebView = (WebView)webViewDialog.findViewById(R.id.dialogWinWebView);
    				    			        Button popWinButton = (Button) webViewDialog.findViewById(R.id.closeDialogWinButton);
    				    			        popWinButton.setOnClickListener(new View.OnClickListener() {
        										@Override
        										public void onClick(View v) {
        												webViewDialog.dismiss();	
        										}
        									});
    				    			        WebSettings websettings = popWinWebView.getSettings();
    				    			        
    				    					websettings.setSupportZoom(false);
    				    					websettings.setBuiltInZoomControls(false);
    				    					websettings.setJavaScriptEnabled(true);
    				    					// big5 is used only for pages that do not declare
    				    					// their own character set.
    				    					websettings.setDefaultTextEncodingName("big5");
    				    					
    				    					// Wide viewport is enabled only on API 14 and later,
    				    					// and only when BladeWebView.isViewportDependent() is
    				    					// false.
    				    					if (Build.VERSION.SDK_INT >= 14 && !BladeWebView.isViewportDependent()) {
    				    						websettings.setUseWideViewPort(true);	
    				    					}
    				    					if (Build.VERSION.SDK_INT >= 16) {
    				    						websettings.setLoadWithOverviewMode(true);
    				    					}
    				    			        
    				    			        // A plain WebViewClient keeps link navigation inside
    				    			        // this WebView instead of handing it to a browser.
    				    			        popWinWebView.setWebViewClient(new WebViewClient());
    				    			        
    				    			        popWinWebView.loadUrl(BladeActivity.ckeckBuyURL);
    				    			        webViewDialog.show();
            								
            							}
            							
            				        } catch (Exception E) {
            				        }
            					
                              
                              }
            				});
            			}
      				
      			});
                return view;
            }
        }
         
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Consuming every touch stops taps on this overlay from reaching views underneath it.
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	return true;
            }
        });

        TextView textview = (TextView)view.findViewById(R.id.jewel);
        textview.setText(mChargePoints);
        mPointText = textview;
        
        // お知らせの項目を設定します。
        textview = (TextView)view.findViewById(R.id.purchase_notice);
        // The title and message come from ResourceManager under these two keys; onCreateView has
        // already checked that ResourceManager is initialised.
        String notice = ResourceManager.getInstance().getPurchaseNotice("purchaseNoticeTitle");
        textview.setText(notice);
        
        textview = (TextView)view.findViewById(R.id.purchase_notice_message);
        notice = ResourceManager.getInstance().getPurchaseNotice("purchaseNoticeMessage");
        textview.setText(notice);
        
        mCloseButton = (Button)view.findViewById(R.id.purchase_close);

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sound is skipped when the activity has no sound queue; closing still
                // happens.
                if (((BladeActivity)getActivity()).getSoundQueue() != null)
                    ((BladeActivity)getActivity()).getSoundQueue().playSound("se_cancel");
                
                onClickCloseButton();
            }
        });

        /* 
         * 課金のタイトルのみ、画面の横幅に合わせて表示する。
         * 
         */
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager winMgr = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        winMgr.getDefaultDisplay().getMetrics(metrics);
        
        Options options = new Options();
        // Below API 19, the title is decoded as ARGB_4444, which uses 2 bytes per pixel instead of
        // the default 4.
        if (Build.VERSION.SDK_INT < 19 ) {
            options.inPreferredConfig = Config.ARGB_4444;
        }
        
        try {
            InputStream imageStream = getResources().getAssets().open("android_shp_title.png");
            Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
            imageStream.close();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // The title is scaled to the screen width, keeping its aspect ratio. For example, a
            // 540×120 image on a 1080-pixel-wide screen gives scale 2.0 and a 1080×240 view.
            float scale = (float)metrics.widthPixels / (float)width;
            
            LinearLayout.LayoutParams  params = 
                    new LinearLayout.LayoutParams(
                            (int)(width * scale),
                            (int)(height * scale));
            
            params.gravity = Gravity.CENTER;
            
            View image = view.findViewById(R.id.purchase_title);
            image.setLayoutParams(params);
            
            // The same scale is applied to the image matrix, so the bitmap is drawn at the size
            // given to the view.
            Matrix matrix = ((ImageView)image).getImageMatrix();
            matrix.reset();
            matrix.postScale(scale, scale);
            
            ((ImageView)image).setImageMatrix(matrix);
            ((ImageView)image).setImageBitmap(bitmap);
            
        } catch (IOException e) {
            // If the asset cannot be read, the title view keeps its layout defaults.
            Trace.log(Log.ERROR, "", e);
        }
    }
    
    /**
     * Public entry for closing from outside; it takes the same path as the close button.
     */
    public void onClose() {
        onClickCloseButton();
    }
    
    private void onClickCloseButton() {
        // The isRemoving check stops a second close, for example a double tap, from committing
        // another removal or firing the callback twice.
        if (isRemoving() == false) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
            ft.remove(this);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            // The removal is added to the back stack, so popping the back stack re-adds this
            // fragment.
            ft.addToBackStack(null);
            ft.commit();  
            // The JavaScript callback is only reported while the activity is still alive.
            if(getActivity().isFinishing()!=true){
            	((BladeActivity)getActivity()).callbackPurchaseClose(jsCallback);
            }
            
            if (mMovieListener != null) {
                mMovieListener.setVideoStatus(false);    
            }
        }
        
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // The stored button, if any, is re-enabled once on return, then forgotten.
        if (mClickPurchaseButton != null) {
            mClickPurchaseButton.setEnabled(true);
            mClickPurchaseButton = null;    
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, final int nextAnim) {
        Animation animation = null;
        if (enter) {
            animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_enter);

        } else {
            animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_exit);
        }
        
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // Runs at the end of both enter and exit, so the video status becomes true again after
            // the pause set by onClickCloseButton.
            @Override
            public void onAnimationEnd(Animation animation) {
                if (mMovieListener != null) {
                    mMovieListener.setVideoStatus(true);    
                }
            }
            
        });
        
        return animation;
    }

    /**
     * The listener may be set at any time, because each use reads the field and checks it for
     * null.
     */
    public void setPurchaseFragmentListener(BladeMovieStatusListener listener) {
        mMovieListener = listener;
    }

    /**
     * A non-static inner class, so it can use the fragment's getString, getActivity and
     * mPurchaseFinishedListener.
     */
    class PurchaseAdapter extends ArrayAdapter<PurchaseItem> {

        private List<PurchaseItem> mProducts;
        
        public PurchaseAdapter(Context context, int textViewResourceId, List<PurchaseItem> objects) {
            super(context, textViewResourceId, objects);
            mProducts = objects;
        }
        
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View view;
            // A recycled row is reused as is; every field below is overwritten unless the item is
            // null.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.purchase_item, null);
            } else {
                view = convertView;
            }
            
            final PurchaseItem productId = mProducts.get(position);
            // A null entry leaves the row's text and button exactly as they were inflated or
            // recycled.
            if (productId != null) {
                TextView textView = (TextView)view.findViewById(R.id.purchase_item_name);
                textView.setText(productId.getProductName());
                
                Button buyButton = (Button)view.findViewById(R.id.purchase_button);
                
                String format = getString(R.string.purchase_button_format);
                // The price replaces __PRICE__ in the format. For example, a format of "Buy
                // __PRICE__" with amount "120" reads "Buy 120".
                String description = format.replace("__PRICE__", productId.getAmount());
                buyButton.setText(description);

                buyButton.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                    	if(((BladeActivity)getActivity()).getSoundQueue()!=null)
                    		((BladeActivity)getActivity()).getSoundQueue().playSound("se_click");

						PurchaseManager purchaseManager = PurchaseManager.getInstance();
						boolean result = purchaseManager.notifyRequestPurchase(getActivity(), productId, mPurchaseFinishedListener);
						// A false result only means a purchase is already in progress; it is
						// logged and nothing else happens.
						if (result == false) {
							Trace.log(Log.DEBUG, "purchase is already running ...");
						}

                    }
                });
            }
            
            return view;
        }
    }
    
    /**
     * Passed with every purchase request from the rows; its callbacks use the fragment's views and
     * resources.
     */
    public PurchaseManager.OnFinishedListener mPurchaseFinishedListener = new PurchaseManager.OnFinishedListener() {
        
        @Override
        public void purchaseSuccess(String chargePoint) {
            // 有料ポイント
            if (chargePoint != null) {
                // A null charge point keeps the previously shown value.
                mPointText.setText(chargePoint);            
            }
        }
        
        @Override
        public void purchaseFailed(int resultCode) {
            
            int error_code = PURCHASE_RESULT_FAILED;
            String title = null;
            String notice = null;
            
            // The result code is mapped to messages and a code: -2 maps to 81, -3 to 82 (billing
            // unavailable), -4 to 83 and -5 to 84, and anything else keeps 80. For example, -3
            // posts error=82 and shows the billing-unavailable dialog.
            switch (resultCode) {
                case -2:
                    title = getString(R.string.purchase_alert_title);
                    notice = getString(R.string.purchase_error_message);
                    error_code = PURCHASE_RESULT_NOT_INITIALIZED;
                    break;
                case -3: {
                    title = getString(R.string.purchase_market_billing_unavailable_title);
                    notice = getString(R.string.purchase_market_billing_unavailable_message);
                    error_code = PURCHASE_RESULT_NOT_SUPPORTED;
                }
                    break;
                case -4: {
                    title = getString(R.string.purchase_alert_title);
                    notice = getString(R.string.purchase_alert_message);
                    error_code = PURCHASE_RESULT_RUNNING;
                }
                    break;
                case -5: {
                    title = getString(R.string.purchase_alert_title);
                    notice = getString(R.string.purchase_error_message);
                    error_code = PURCHASE_RESULT_ACCEPT;
                }
                    break;
                default:
                    title = getString(R.string.purchase_alert_title);
                    notice = getString(R.string.purchase_error_message);
                    break;
            }
            
            // 課金エラーをサーバーに発信します。
            String url = ResourceManager.getInstance().getUrl("purchase_error_url");
            // Without a configured error URL nothing is reported, but the dialog below still
            // appears.
            if (url != null) {
                PurchaseResultAsync purchaseResult =
                   new PurchaseResultAsync(getActivity()
                           .getApplicationContext());
                purchaseResult.setUrl(url);
                ArrayList<NameValuePair> _params = new ArrayList<NameValuePair>();
                _params.add(new BasicNameValuePair("error", Integer.toString(error_code)));
                purchaseResult.setParams(_params);
                purchaseResult.execute();    
            }
            
            // Shown whether or not the report was sent; the report runs in the background and is
            // not awaited.
            DialogManager.getInstance().showDialog(title, notice);
        }

    };
    
    
    /**
     * Single-use task: setUrl and setParams must be called before execute. Without a URL,
     * doInBackground returns null without posting.
     */
    class PurchaseResultAsync extends AsyncTask<Void, Void, String> {
        String mUrl = null;
        ArrayList<NameValuePair> mParams;
        BladeApiClient mClient;
        
        public PurchaseResultAsync(Context appContext) {
            mClient = new BladeApiClient(appContext);
        }
        
        public void setUrl(String url) {
            mUrl = url;
        }

        public void setParams(ArrayList<NameValuePair> params) {
            mParams = params;
        }
        
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;

            try {
                if (mUrl != null) {
                    HttpResponse res = mClient.post(mUrl, mParams);
                    if (res != null) {
                        // The response body is only logged; onPostExecute does not use it.
                        result = EntityUtils.toString(res.getEntity(), "UTF-8");
                        Trace.log(Log.DEBUG, "result = " + result);
                    }
                }
            } catch (BladeApiException e) {
                Trace.log(Log.ERROR, "", e);
            } catch (IOException e) {
                Trace.log(Log.ERROR, "", e);
            } finally {
                // The client is shut down and nulled on every path, so the check in onPostExecute
                // finds null and does not shut it down a second time.
                if (mClient != null) {
                    mClient.shutdownHttpAPI();
                    mClient = null;
                }
            }
            
             return result;
        }


        @Override
        protected void onPostExecute(String result) {
            if (mClient != null) {
                mClient.shutdownHttpAPI();
            }
        }
    }

}
