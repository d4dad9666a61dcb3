/*
 * Application subclass that keeps a static reference to itself, initializes VDApp and starts
 * tracking, and stops tracking on terminate. It also registers a "yt" plugin with the JS engine,
 * whose calc turns a YouTube id into a link it tries to open.
 */
package com.lorravik.vdownload;

import com.google.gson.JsonObject;
import com.keyes.youtube.YouTubeUtility;
import com.lorravik.common.ui.BaseApplication;

import java.net.URL;

public class MyApplication extends BaseApplication{
	public static String activityNow = "";
	public static MyApplication app;

	@Override
	public void onCreate() {
		// Set before super.onCreate so that code run from the base setup already sees it.
		app = this;
		super.onCreate();
		app = this;		
		
	}

	@Override
	public void init(){	
		
		VDApp.init(this);
		VDApp.f.trackStart(app);
	}
	
	@Override
	public void jsInit(){
		VDApp.f.storeInit();
	}
	


	@Override
	public void onTerminate() {
		VDApp.f.trackStop();
		super.onTerminate();
	}

	@Override
	public void jsEnginePluginSetup() {
		jsEngine.pluginAdd("yt", plYT.class);
		
	}
	
	static class  plYT{
		/**
		 * arg[0] is the video id. The result holds "link", which is null when no link was
		 * produced. If an exception escapes the loop, null is returned instead of an object.
		 */
		public static JsonObject calc(String[] arg) {
			String id = arg[0];
			JsonObject result = null;
			String link = null;
			
			try {
				// try up to three times until the resolved link can be opened
				for (int i = 1; i <= 3; i++) {
					link = YouTubeUtility.calculateYouTubeUrl(id,"18");
						
					// A null link ends the retries at once.
					if(link  == null) break;
					
					try{
						new URL(link).openConnection().getInputStream().close();
						break;
					
					}catch(Exception e){}
						
					
				}
				// After three failed opens, the last computed link is still returned.
				result = new JsonObject();
				result.addProperty("link", link);
				return result;
			} catch (Exception e) {
				return result;
			}

		}
	}	
	

}
