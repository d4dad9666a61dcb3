/*
 * Wraps one JSON record, or a bare tag, as a list row, and provides ListAdapter, an ArrayAdapter
 * that inflates a row layout and lets each entry fill it. Typed getters read fields from mInfo and
 * return defaults instead of throwing. The label is taken from the "title" field when the entry is
 * built from JSON.
 */
package com.lorravik.common.ui.fragment.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorravik.R;

import java.util.List;

public class ListEntry {
	protected final ListLoader mLoader;
	protected Object mTag;
	public JsonObject mInfo;
	protected String mLabel;
	protected Drawable mIcon;
	
	public ListEntry(ListLoader loader,JsonObject data) {
			mLoader = loader;
			init( data);
	}
	
	public ListEntry(JsonObject data) {
		mLoader=null;
		init( data);
	}

	/**
	 * Tag-only entries have no JSON, so every getter returns its default and the label stays null.
	 */
	public ListEntry(Object tag) {
		mLoader=null;
		mTag=tag;
		mInfo=null;
	}
	
	/**
	 * The custom string is kept under the "custom" key of a fresh object; no label is set.
	 */
	public ListEntry(String custom, Object tag){
		mLoader=null;
		mTag=tag;
		mInfo=new JsonObject();
		mInfo.addProperty("custom",custom );
	}

	public void init(JsonObject data) {
		mInfo=data;
		mLabel=getS("title");
	}
	
	/**
	 * The row view must contain R.id.icon and R.id.text; mIcon is not assigned in this class, so
	 * the icon is null unless it is set elsewhere.
	 */
	public void getView(View view,int position){
		((ImageView) view.findViewById(R.id.icon)).setImageDrawable(getIcon());
        ((TextView) view.findViewById(R.id.text)).setText(getLabel());
	}
	
	public String getS(String field){
		// Returns "" when mInfo is null, the field is missing, or its value cannot be read as a
		// string; every exception is swallowed.
		String s="";
		try{
			s=mInfo.get(field).getAsString();
		}catch(Exception ex){}
		return s;
	}
	public int getI(String field){
		// Same rules as getS but with 0 as the default; a non-numeric string such as "abc" also
		// yields 0.
		int i=0;
		try{
			i=mInfo.get(field).getAsInt();
		}catch(Exception ex){}
		return i;
	}
	/**
	 * get, getO and getA return null rather than "" or 0 on missing or mismatched fields.
	 */
	public JsonElement get(String field){
		JsonElement o=null;
		try{
			o=mInfo.get(field);
		}catch(Exception ex){}
		return o;
	}
	public JsonObject getO(String field){
		JsonObject o=null;
		try{
			o=mInfo.get(field).getAsJsonObject();
		}catch(Exception ex){}
		return o;
	}
	public JsonArray getA(String field){
		JsonArray o=null;
		try{
			o=mInfo.get(field).getAsJsonArray();
		}catch(Exception ex){}
		return o;
	}

	public Object getTag() {
		return mTag;
	}
	
	public String getLabel() {
		return mLabel;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	@Override
	public String toString() {
		return mLabel;
	}
	
	public static class ListAdapter extends ArrayAdapter<ListEntry> {

		protected final LayoutInflater mInflater;
		
		protected int mListLayout;
		
		protected int mListItemLayout;

		public ListAdapter(Context context) {
			// The base adapter only receives the list layout; rows are actually inflated from
			// mListItemLayout in getView.
			super(context, android.R.layout.simple_list_item_2);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mListLayout = android.R.layout.simple_list_item_2;
			mListItemLayout = R.layout.list_item_icon_text;
		}
		
		public ListAdapter(Context context, int listLayout,int listItemLayout) {
			super(context, listLayout);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mListLayout = listLayout;
			mListItemLayout = listItemLayout;
		}

		public void setData(List<ListEntry> data) {
			// Passing null just empties the adapter; otherwise entries are added in the given
			// order.
			clear();
			if (data != null) {
				for (ListEntry item : data) {
					add(item);
				}
			}
		}



		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused when offered, so the entry's getView must overwrite every
			// field it shows.
			if (convertView == null) {
				convertView = mInflater.inflate(mListItemLayout, parent, false);
			}
			ListEntry item = getItem(position);
			item.getView(convertView,position);
			return convertView;
		}
		
		/**
		 * Inflates a fresh row without binding any entry to it.
		 */
		public View resetView(ViewGroup parent){
			return mInflater.inflate(mListItemLayout, parent, false);
		}
	}
}
