/*
 * Shows either a remote page or an HTML string in an MxWebView wired to MxJsInterface, inside a
 * vertical layout that also receives ads. The launching intent must carry a "url" extra or,
 * failing that, a "content" extra; with neither, the activity closes at once. Only the URL path
 * installs a WebViewClient and a WebChromeClient. The WebViewClient sends each link one of three
 * ways: it stays in place, opens the in-app video player, or is handed to another app. The
 * WebChromeClient drives the window progress bar.
 */
package com.lorravik.mx2video.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.androidquery.AQuery;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.mxjs.MxJsInterface;
import com.lorravik.mxjs.MxWebView;

public class BaseWebViewActivity extends SherlockActivity{
	protected MxWebView wv;
	protected BaseWebViewActivity me = this;
	protected String baseVideoUrl = "video.mthai.com/player.php";
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before the setContentView call further down, or
        // Android throws.
        requestWindowFeature(Window.FEATURE_PROGRESS);     
        getSupportActionBar().hide();		
        
        final Bundle b = getIntent().getExtras();
        String url = b.getString("url");
        String content = null;
        
        if(url==null) {
        	content = b.getString("content");
        	if(content==null) {
        		finish();
        		return;
        	}
        }
        
        final AQuery aq = new AQuery(this);
        wv = new MxWebView(this);        
        wv.init(new MxJsInterface(this, wv));
        wv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0f));
        aq.id(wv).visible();
        
        if(url!=null) {
	    	Uri uri = Uri.parse(url);
	    	// Host of the starting page, compared without case against each tapped link; a link
	    	// whose host is null never matches and so leaves this view.
	    	final String baseHost = uri!=null ? uri.getHost() : "";
	    	
	    	wv.setWebViewClient(new WebViewClient() {

		       @Override
		       public boolean shouldOverrideUrlLoading(WebView view, String url) {		    	   
		    	   // local files and pages of the same host stay in this view
		    	   if(url.startsWith("file://") || baseHost.equalsIgnoreCase(Uri.parse(url).getHost()))
		    		   return false;
		    	   
		    	   // baseVideoUrl is all lowercase, so lowercasing the link makes this a
		    	   // case-insensitive substring test anywhere in the URL.
		    	   if(url.toLowerCase().indexOf(baseVideoUrl) > -1) {
		    		   VDOApp.f.trackPageView("video/" + url + "?from=search");
		    		   VDOApp.f.startVideoView(url, me);
		    	   }
		    	   else {
		    		   try {
		    			    Intent intent = new Intent(Intent.ACTION_VIEW);
		    		        intent.setData(Uri.parse(url));
		    		        me.startActivity(intent);		    		        
		    		    }
		    		    catch (ActivityNotFoundException e) {
		    		        // A link that no installed app can open is only logged, and the method
		    		        // still reports it as handled.
		    		        Log.e("MxLog", "Error loading url " + url, e);
		    		    }
		    	   }
		    	   // Returning true tells the WebView the link was dealt with here, so it does not
		    	   // also load it itself.
		    	   return true;
		       }    
	    	});
	    	
	    	wv.setWebChromeClient(new WebChromeClient() {
	            public void onProgressChanged(WebView view, int progress) {
	              me.setSupportProgressBarVisibility(true);
	              // WebView reports 0 to 100 while the window progress bar runs 0 to 10000, so a
	              // progress of 45 becomes 4500.
	              me.setSupportProgress(progress * 100);
	            }
	    	});
        }
    	
    	LinearLayout linearLayout = new LinearLayout(this); 
    	linearLayout.setOrientation(LinearLayout.VERTICAL);
    	linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 0.0f));
    	linearLayout.addView(wv);
    	setContentView(linearLayout);
    	
    	VDOApp.f.adsProcess(this, linearLayout);
    	
    	if(url!=null)
    		wv.loadUrl(url);
    	else
    		wv.loadData(content, "text/html", null);
    }    
}
