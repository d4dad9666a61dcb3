/*
 * Application subclass that keeps a static reference to itself, tracks the foreground activity in
 * activityNow, and owns one hidden MxWebView used as a JavaScript engine. onCreate runs MxApp
 * setup first. It then uses a helper thread to post engine setup to the main looper, so the engine
 * is built only after onCreate returns. waitJsReady blocks until the inited flag and the engine
 * exist, then defers to the engine's own wait. The jsRun family forwards scripts to the engine.
 */
package com.lorravik.common.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.appbrain.AppBrain;
import com.google.gson.JsonObject;
import com.lorravik.common.MxApp;
import com.lorravik.common.MxUtil;
import com.lorravik.mxjs.MxJsInterface;
import com.lorravik.mxjs.MxWebView;

import java.util.Date;

public class BaseApplication extends Application  {
	public Activity activityNow = null;
	public boolean inited = false;
	public static String API_URL ;
	public Handler handler = new Handler(Looper.getMainLooper());
	
	@Override
    public void onCreate() {
		super.onCreate();
		app = this;
		init();
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						jsEngineInit(app);
						// inited is set right after loadUrl is issued and before jsInit runs, so
						// it does not mean the page has finished loading.
						inited = true;
						jsInit();
						try {
							MxUtil.clearNotification(1, app);
						} catch (Exception e) {

						}
					}
				});
				
			}
		});
   
		t.start();
		AppBrain.initApp(this);

    }
	
	public void init(){
		MxApp.init(this);
		MxApp.f.trackStart(this);
	}
	
	public void jsInit() {
		
	}

	public static BaseApplication app;
	public MxWebView jsEngine;
	
    @Override
    public void onTerminate() {
    	MxApp.f.trackStop();
        super.onTerminate();
    }
	
    @Override
    public void onLowMemory() {
        // Each step has its own try, so a failing script call (for example while jsEngine is still
        // null) does not skip clearing the image cache.
        try {
        	app.jsRun("lawn.nuke()");
		} catch (Exception e) {
		}
        
        try {
			MxApp.f.loadImageCacheClear();
		} catch (Exception e) {
		}
    }

	public boolean isInstanceOf(Class<?> c) {
		return activityNow==null||c==null ? false : c.isInstance(activityNow);
	}
	
	// JS
	public void jsEngineInit(Context context){	
		API_URL = MxApp.getS("BASE_URL")+"api.html";
		jsEngineInit(API_URL,context);
	}
	
	public void jsEngineInit(String url,Context context) {
		// The WebView is created once and kept hidden; later calls reuse it but attach a new
		// interface and load the page again.
		if(jsEngine == null){
			jsEngine = new MxWebView(context,true);
	    	jsEngine.setVisibility(View.GONE);
		}
    	jsEngine.init(new MxJsInterface(context,jsEngine));
    	jsEngine.loadUrl(url);
		jsEnginePluginSetup();
	}
	public void jsEnginePluginSetup() {
		
		
	}
	public void jsEngineInterfaceSet(Object interfaceObj) {
		jsEngine.addJavascriptInterface(interfaceObj, MxWebView.JS_NAME);
	}
	
	public void jsEngineReload() {
		// The random query parameter makes each reload request a distinct URL.
		jsEngine.loadUrl(API_URL+"?r="+Math.random());
	}
	public void jsRun(String jscript) {
		jsEngine.jsRun(jscript);
	}
	public JsonObject jsRun(String jscript,Boolean isReturn) {
		return jsEngine.jsRun(jscript,isReturn);
	}
	/**
	 * Unlike the other jsRun overloads, these two do nothing while the engine is null.
	 */
	public void jsRun(final String jscript,final MxWebView.MxJsInCallBack callback){
		if (jsEngine != null)
			jsEngine.jsRun(jscript,callback);
	}
	public void jsRunCallbackId(final String jscript,final MxWebView.MxJsInCallBack callback){
		if (jsEngine != null)
			jsEngine.jsRunCallbackId(jscript,callback);
	}
	public JsonObject jsRunWaitCallback(String jscript){
		return jsEngine.jsRunWaitCallback(jscript);
	}
	
	public void jsRunBreak(){
		jsEngine.jsRunBreak();
	}
	public void waitInit(){
		Date d = new Date();
		Long t = d.getTime();
		// Polls every 10 ms and gives up after 10,000 ms with a logged timeout, or at once if the
		// sleep is interrupted; it returns either way, so the engine may still be missing.
		while(!inited||jsEngine==null){
			try {
				Thread.sleep(10);
				Long t2= new Date().getTime();
				if(t2-t>10000){
					Log.e("MxLog", "init wait timeout");
					break;
				}
			} catch (Exception e) {
				break;
			}
		}
	}
	public void waitJsReady() {
		if(!inited||jsEngine==null){
			waitInit();
		}
		if(jsEngine!=null)
		jsEngine.waitJsReady();
	}
}
