/*
 * Finds the physical screen size in pixels, system bars included, by the route each Android level
 * allows, and converts dp to pixels. On API 14 to 16 getSize passes on the result of getRealSize,
 * so it can return null there.
 */
package net.sylavel.klpga.banner;

import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;

import java.lang.reflect.Method;

public class DisplayUtil {
    public static int convertDP2Pixel(final float dp, final DisplayMetrics displayMetrics) {
        // Truncates toward zero: 3 dp at density 1.5 is 4.5 and gives 4.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /**
     * Calls the hidden getRawWidth and getRawHeight methods by reflection; any failure, including
     * their absence, yields null.
     */
    public static Point getRealSize(final Display display) {
        Point point = null;
        try {
            Method getRawHeight = Display.class.getMethod("getRawHeight");
            Method getRawWidth = Display.class.getMethod("getRawWidth");

            point = new Point((Integer) getRawWidth.invoke(display), (Integer) getRawHeight.invoke(display));
        }
        catch(Throwable e) {
            ;
        }
        return point;
    }

    public static Point getSize(final Display display) {
        Point point = new Point();

        int realSdkInt = Build.VERSION.SDK_INT;
        // API 17 and above use getRealMetrics, API 14 to 16 use reflection, and API 13 and below
        // get an empty Point with both sides 0.
        if(Build.VERSION_CODES.JELLY_BEAN_MR1 <= realSdkInt) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getRealMetrics(displayMetrics);

            point = new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
        }
        else if(Build.VERSION_CODES.JELLY_BEAN_MR1 > realSdkInt && Build.VERSION_CODES.HONEYCOMB_MR2 < realSdkInt) {
            point = getRealSize(display);
        }
        return point;
    }
}
