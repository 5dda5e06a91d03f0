/*
 * Reports screen facts for layout code: a density bucket name, the status bar height and the
 * display size. The size is measured once through the shared instance and kept in its fields, so
 * width and height both come from that first measurement; the density lookup is static and needs
 * no instance.
 */
package net.sylavel.klpga.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.HashMap;

public class ScreenUtil
{
	public static final String TAG = "KLPGA";
    private static ScreenUtil ourInstance = new ScreenUtil();

    public static ScreenUtil getInstance()
    {
        return ourInstance;
    }
    private ScreenUtil()
    {

    }

    public static String getScreenDPIString(Context context)
    {
        HashMap<Float, String> densityMap = new HashMap<Float, String>();
        densityMap.put(0.75f, "ldpi");
        densityMap.put(1.0f, "mdpi");
        densityMap.put(1.5f, "hdpi");
        densityMap.put(2.0f, "xhdpi");
        densityMap.put(2.625f, "xxhdpi");
        densityMap.put(3.0f, "xxhdpi");
        densityMap.put(3.5f, "xxxhdpi");
        densityMap.put(4.0f, "xxxhdpi");

        // The lookup needs an exact float match, so 2.0 gives "xhdpi" while a density such as 2.75
        // finds nothing and falls back to "xxhdpi".
        String deviceDensityFolderName = densityMap.get(context.getResources().getDisplayMetrics().density);

        if(deviceDensityFolderName == null)
        {
            Log.d(TAG, "CAN'T FIND DPI. use XXHDPI for fallback");
            deviceDensityFolderName = "xxhdpi";
        }
        return deviceDensityFolderName;
    }

    public int getStatusBarHeight(Context context)
    {
        int result = 0;
        // getIdentifier returns 0 when the platform has no such dimension, and the height then
        // stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
        {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    private int mScreenHeight = 0;
    private int mScreenWidth = 0;

    private void getScreenSize(Context context)
    {
        // Zero in either field means not yet measured; once both are set, later calls with any
        // Context reuse them.
        if(mScreenHeight != 0 && mScreenWidth != 0)
        	return;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width;
        int height;

        // Platforms without Display.getSize throw NoSuchMethodError here, which sends the code to
        // the older getters.
        try
        {
            Point outSize = new Point();
            display.getSize(outSize);
            width = outSize.x;
            height = outSize.y;
        }
        catch (NoSuchMethodError e)
        {
            // getSize is unavailable, use the older getters

            width = display.getWidth();
            height = display.getHeight();
        }

        mScreenWidth = width;
        mScreenHeight = height;
    }

    public int getScreenWidth(Context context)
    {
        getScreenSize(context);
        return mScreenWidth;
    }

    public int getScreenHeight(Context context)
    {
        getScreenSize(context);
        return mScreenHeight;
    }

}
