/*
 * Holds an ordered list of videos with a current index and resolves each video's stream links by
 * running a script through BaseApplication.app. The script comes from a template with #id# and
 * #type# placeholders, taken from the video if set, else from the playlist. runJs copies links,
 * title and thumbnail from the script's JSON reply into the list entry. getAsJson and set store
 * and restore the playlist as JSON.
 */
package com.lorravik.mx2video;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorravik.common.MxUtil;
import com.lorravik.common.ui.BaseApplication;

import java.util.ArrayList;

public class BasePlaylist
{
	public String mTitle="", mStub="", mThumbnail="";

	public ArrayList<BaseVideo> mPlaylist=new ArrayList<BaseVideo>();
	public int mPlaylistIndex=0;
	/**
	 * A non-empty per-video mJsRun takes precedence over this template in getJsRun.
	 */
	public String mJsRun="api_video('#id#')";
	/**
	 * When false, runJs reads the reply from jsRun's "data" object; when true, jsRunWaitCallback
	 * supplies it.
	 */
	public boolean mJsRunWaitCallback=false;


	protected boolean isCanceled=false; //	Cancel the run js when get all

	public static class BaseVideo
	{
		public String mTitle="";
		public String mVideoId="";
		public String mVideoType="";
		public String mThumbnail="";

		public String mJsRun="";
		public String mVideoUrlHD="";
		public String mVideoUrlSD="";

		public String mVideoUrlEXT="";

		public BaseVideo()
		{
		}

		public BaseVideo(JsonObject o)
		{
			set(o);
		}

		public BaseVideo(String title, String videoId, String videoType, String thumbnail)
		{
			this.mTitle=title;
			this.mVideoId=videoId;
			this.mVideoType=videoType;
			this.mThumbnail=thumbnail;
		}

		public BaseVideo(String title, String videoId, String videoType, String thumbnail, String jsRun)
		{
			this.mTitle=title;
			this.mVideoId=videoId;
			this.mVideoType=videoType;
			this.mThumbnail=thumbnail;
			this.mJsRun=jsRun;
		}

		public JsonObject getAsJson()
		{
			JsonObject o=new JsonObject();

			o.addProperty("mTitle", mTitle);
			o.addProperty("mVideoId", mVideoId);
			o.addProperty("mVideoType", mVideoType);
			o.addProperty("mThumbnail", mThumbnail);

			o.addProperty("mVideoUrlHD", mVideoUrlHD);
			o.addProperty("mVideoUrlSD", mVideoUrlSD);
			o.addProperty("mVideoUrlEXT", mVideoUrlEXT);

			o.addProperty("mJsRun", mJsRun);
			
			return o;
		}

		/**
		 * The four main keys must be present or this throws; a missing or null mJsRun becomes "".
		 * URL fields are not read back, so a restored video has empty links until runJs resolves
		 * it again.
		 */
		public void set(JsonObject o)
		{
			mTitle=o.get("mTitle").getAsString();
			mVideoId=o.get("mVideoId").getAsString();
			mVideoType=o.get("mVideoType").getAsString();
			mThumbnail=o.get("mThumbnail").getAsString();
			if (o.get("mJsRun")!=null && !o.get("mJsRun").isJsonNull()) mJsRun=o.get("mJsRun").getAsString(); else mJsRun="";
		}
	}

	public BasePlaylist()
	{
	}

	public BasePlaylist(JsonObject o)
	{
		set(o);
	}

	/**
	 * Each entry needs "code" and "label"; titles default to the label plus a 1-based part number,
	 * e.g. label "HD" at index 0 gives "HD part 1".
	 */
	public BasePlaylist(String title, String stub, String thumbnail, JsonArray entry)
	{
		for (int i=0;i<entry.size();i++)
		{
			BaseVideo tmp=new BaseVideo();
			JsonObject o=entry.get(i).getAsJsonObject();
			tmp.mVideoId=o.get("code").getAsString();
			tmp.mVideoType=o.get("label").getAsString();

			// Set default title
			tmp.mTitle=tmp.mVideoType+" part "+(i+1);

			if (o.get("jsRun")!=null && !o.get("jsRun").isJsonNull()) tmp.mJsRun=o.get("jsRun").getAsString();

			mPlaylist.add(tmp);
		}

		this.mTitle=title;
		this.mStub=stub;
		this.mThumbnail=thumbnail;

		this.mJsRun="api_video('#type#','#id#')";
		this.mJsRunWaitCallback=false;

	}
	
	/**
	 * Sets the flag runJsAll checks before each entry and asks the application to break the
	 * running script.
	 */
	public void runJsCancel()
	{
		isCanceled=true;
		BaseApplication.app.jsRunBreak();
	}
	public void runJsAll()
	{
		runJsAll(0);
	}
	
	/**
	 * Clears the cancel flag first, so a cancel made before this call has no effect; results live
	 * only in the list entries runJs updates.
	 */
	public void runJsAll(int start)
	{
		// Run all 
		isCanceled=false;
		for (int i=start;i<mPlaylist.size();i++)
		{
			if (!isCanceled)
			{
				runJs(i);
			}else
			{
				break;
			}
		}
	}

	/**
	 * Example: template "api_video('#type#','#id#')" with type "HD" and id "x1" gives
	 * "api_video('HD','x1')".
	 */
	public String getJsRun(int id)
	{
		BaseVideo current=mPlaylist.get(id);
		String jsrun=mJsRun;
		if(current.mJsRun.length()>0) jsrun=current.mJsRun;
		jsrun=jsrun.replace("#id#", current.mVideoId).replace("#type#", current.mVideoType);
		return jsrun;
	}
	
	public BaseVideo runJsCurrent()
	{
		return runJs(mPlaylistIndex);
	}

	/**
	 * Returns null when the script throws or its reply lacks a "data" object; the list entry is
	 * then left unchanged.
	 */
	public BaseVideo runJs(int id)
	{
		BaseVideo current=mPlaylist.get(id);
		JsonObject o=null;

		//	Wait until JS is ready, then build the script to run
		BaseApplication.app.waitJsReady();
		String jsrun=getJsRun(id);
		Log.d("MxLog", "Run "+jsrun);
		try 
		{
			if(!mJsRunWaitCallback)
			{
				o=BaseApplication.app.jsRun(jsrun, true).get("data").getAsJsonObject(); 
			}else
			{
				o=BaseApplication.app.jsRunWaitCallback(jsrun);
			}

		}catch (Exception e)
		{
			Log.d("MxLog","Run "+jsrun+" failed");
		}

		if(o==null)
		{
			current = null; 
		}else
		{
			// Links are cleared first so a link from an earlier run does not survive a reply that
			// lacks it.
			current.mVideoUrlHD="";
			current.mVideoUrlSD="";
			current.mVideoUrlEXT="";
			if (o.get("video_link_hd")!=null) current.mVideoUrlHD=MxUtil.jsonString(o.get("video_link_hd"));
			if (o.get("video_link_sd")!=null) current.mVideoUrlSD=MxUtil.jsonString(o.get("video_link_sd"));
			if (o.get("video_link_external")!=null) current.mVideoUrlEXT=MxUtil.jsonString(o.get("video_link_external"));

			// If only one quality is present it fills both, e.g. HD "" and SD "u" give "u" for
			// both.
			if (current.mVideoUrlSD.length()==0) current.mVideoUrlSD=current.mVideoUrlHD;
			if (current.mVideoUrlHD.length()==0) current.mVideoUrlHD=current.mVideoUrlSD;

			if (o.get("thumbnail")!=null && !o.get("thumbnail").isJsonNull()) current.mThumbnail=o.get("thumbnail").getAsString();
			if (o.get("title")!=null && !o.get("title").isJsonNull()) current.mTitle=o.get("title").getAsString();
		}

		return current;
	}


	public JsonObject getAsJson()
	{
		JsonObject o=new JsonObject();

		o.addProperty("mTitle", mTitle);
		o.addProperty("mStub", mStub);
		o.addProperty("mThumbnail", mThumbnail);
		o.addProperty("mPlaylistIndex", mPlaylistIndex);
		o.addProperty("mJsRun", mJsRun);
		o.addProperty("mJsRunWaitCallback", mJsRunWaitCallback);

		JsonArray a=new JsonArray();
		for (int i=0;i<mPlaylist.size();i++) a.add(mPlaylist.get(i).getAsJson());
		o.add("mPlaylist", a);

		return o;
	}

	/**
	 * Every key getAsJson writes must be present; the old list is replaced, not merged.
	 */
	public void set(JsonObject o)
	{
		mTitle=o.get("mTitle").getAsString();
		mStub=o.get("mStub").getAsString();
		mThumbnail=o.get("mThumbnail").getAsString();
		mPlaylistIndex=o.get("mPlaylistIndex").getAsInt();
		mJsRun=o.get("mJsRun").getAsString();
		mJsRunWaitCallback=o.get("mJsRunWaitCallback").getAsBoolean();

		JsonArray a;
		a=o.get("mPlaylist").getAsJsonArray();
		mPlaylist=new ArrayList<BasePlaylist.BaseVideo>();
		for (int i=0;i<a.size();i++) 
		{
			mPlaylist.add(new BaseVideo(a.get(i).getAsJsonObject()));
		}
	}

	/**
	 * Throws IndexOutOfBoundsException when mPlaylistIndex is not a valid position, as with an
	 * empty list.
	 */
	public BaseVideo current()
	{
		return mPlaylist.get(mPlaylistIndex);
	}

	/**
	 * Stays on the last video and returns false at the end.
	 */
	public boolean nextVideo()
	{
		if(mPlaylistIndex+1>=mPlaylist.size()) return false;
		mPlaylistIndex++;
		return true;
	}

	public boolean prevVideo()
	{
		// A negative index is reset to 0.
		if(mPlaylistIndex<=0) {mPlaylistIndex=0; return false;}
		mPlaylistIndex--;
		return true;
	}

}
