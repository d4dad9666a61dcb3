/*
 * Playlist of videos whose playable URLs are resolved on demand in runJs. Constructors build it
 * from JSON, from one video with a mode-specific JS template, or from a JSON array of entries.
 * runJs returns an item unchanged when its HD URL passes MxUtil.checkUrlExist. Otherwise it
 * computes youtube links directly and checks them against the device's network prefix, fetches
 * mthai and anime links through a web view callback while polling, and hands other types to the
 * base class. setActivity must come first for mthai and anime, because act is passed to the fetch.
 */
package com.lorravik.vdownload;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.keyes.youtube.YouTubeUtility;
import com.lorravik.common.MxApp;
import com.lorravik.common.MxUtil;
import com.lorravik.mx2video.BasePlaylist;
import com.lorravik.mxjs.MxWebView;

import java.net.URLDecoder;

public class Playlist extends BasePlaylist{
	public Playlist(){}
	public Playlist(JsonObject jobj){ set(jobj); };
	public Playlist(String mode, String title, String stub, String thumbnail, String video_type, String video_code) {
		super();
		BaseVideo video = new BaseVideo();
		video.mVideoId = video_code;
		video.mVideoType = video_type;
		video.mTitle = title;
		
		mPlaylist.add(video);
		mTitle = title;
		mStub = stub;
		mThumbnail = thumbnail;
		// For mode "x" the template is "api_x.video('#type#','#id#')"; the placeholders are left
		// for later substitution.
		mJsRun = "api_"+mode+".video('#type#','#id#')";
		mJsRunWaitCallback = false;
	}
	public Playlist(String mode, String title, String stub, String thumbnail, JsonArray videos) {
		super();
		for(int i = 0 ;  i < videos.size() ; i ++ ){
			BaseVideo video = new BaseVideo();
			JsonObject entry = videos.get(i).getAsJsonObject();
			// Each entry must have "code" and "type"; a missing one throws.
			video.mVideoId = entry.get("code").getAsString();
			video.mVideoType = entry.get("type").getAsString();
			
			// A missing or null title becomes, for example, "youtube part 1" for type youtube at
			// index 0.
			if(entry.get("title") == null || entry.get("title").isJsonNull()) 
				video.mTitle = video.mVideoType+" part "+(i+1);
			else
				video.mTitle = entry.get("title").getAsString();
			
			if(entry.get("jsRun") != null && !entry.get("jsRun").isJsonNull()) 
				video.mJsRun = entry.get("jsRun").getAsString();
			
			mPlaylist.add(video);
		}
		mTitle = title;
		mStub = stub;
		mThumbnail = thumbnail;
		mJsRun = "api_video_link('#type#','#id#')";
		mJsRunWaitCallback = false;
	}	
	protected Activity act;
	
	public void setActivity(Activity act) {
		this.act = act;
	}
	
	/**
	 * Shared with the callback in runJs; both are reset before each request so an earlier result
	 * cannot satisfy the wait.
	 */
	protected JsonObject tmp = null;
	protected boolean tmpReturn = false;
	
	
	@Override
	public BaseVideo runJs(int currentItem) {
		BaseVideo video = mPlaylist.get(currentItem);
		if(!MxUtil.checkUrlExist(video.mVideoUrlHD)){
			JsonObject result = null;
			if(video.mVideoType.equals("youtube")) {

				String link = null;
				String[] ipParts = MxApp.f.getRemoteIpAdress().split("\\.");
				String ip = ipParts[0]+"."+ipParts[1]+".";
				boolean isIP = false;
				int i = 0;

				// retry until the link points to a host in the same network prefix
				for(i = 0 ; i < 10; i ++ ){
					try {
						link = URLDecoder.decode(YouTubeUtility.calculateYouTubeUrl("18", true, video.mVideoId),"UTF-8");
						// An empty or one-character link aborts with null.
						if(link == null || link.length() <= 1) return null;
						if(link.indexOf(ip) != -1) {
							isIP = true;
							break;
						}
					} catch (Exception e) {
						return null;
					}
				}
				// Ten tries without a matching prefix give null.
				if(link == null || isIP == false) return null;
				video.mVideoUrlHD = link;
				// The same link serves HD and SD. result stays null here, so the video is returned
				// by the final branch.
				video.mVideoUrlSD = link;
				video.mVideoUrlEXT = "";

			} else if(video.mVideoType.equals("mthai") || video.mVideoType.equals("anime")) {

				tmp = null;tmpReturn = false;
				VDApp.f.getVideoLinkMThai(act, video.mVideoId,"","",new MxWebView.MxJsInCallBack(){
					@Override
					public void callBack(JsonObject result) {
						tmp = result;
						tmpReturn = true;
					}});
				// wait for the callback to deliver the result
				while(tmpReturn == false) {
					// An interrupt ends the wait, possibly with tmp still null, and that leads to
					// the null return below.
					try{ Thread.sleep(10); }catch(Exception e) {break;}
				};
				result = tmp;


				if(result == null) return null;
				// The result must carry an integer "error" field; 1 means the lookup failed.
				if(result.get("error").getAsInt() == 1) return null;
			} else {
				return super.runJs(currentItem);
			}
			if(result != null) {
                    
                    // Cleared first, then appended to, so an absent key leaves an empty string.
                    video.mVideoUrlHD = "";
                    video.mVideoUrlSD = "";
                    video.mVideoUrlEXT = "";
                    if(result.get("video_link_hd") != null) video.mVideoUrlHD += result.get("video_link_hd").getAsString();
                    if(result.get("video_link_sd") != null) video.mVideoUrlSD += result.get("video_link_sd").getAsString();
                    if(result.get("video_link_external") != null) video.mVideoUrlEXT += result.get("video_link_external").getAsString();
                    // SD falls back to HD, then HD to SD; for example, only video_link_sd "s"
                    // gives HD "s", and if both are absent both stay empty.
                    if(video.mVideoUrlSD.length() == 0) video.mVideoUrlSD = video.mVideoUrlHD;
                    if(video.mVideoUrlHD.length() == 0) video.mVideoUrlHD = video.mVideoUrlSD;
                    if(result.get("thumbnail") != null) video.mThumbnail = result.get("thumbnail").getAsString();
                    if(result.get("title") != null) video.mTitle = result.get("title").getAsString();
                    
                    return video;
            }
			// A youtube link was filled in above.
			return video;
		}
		return video;
	}
	

}
