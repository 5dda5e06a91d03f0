/*
 * Holds an image URL and a link URL in public fields, read back through plain getters.
 */
package net.sylavel.klpga.common.utility;

import android.content.Context;

public class Constents {
	
	public String mImageUrl;
	public String mLinkUrl;
	
	private Context mContext;
	
	public Constents(Context context) {
		mContext = context;
	}
	
	public String getImageUrl(){
		return mImageUrl;
	}
	
	public String getLinkUrl(){
		return mLinkUrl;
	}
}
