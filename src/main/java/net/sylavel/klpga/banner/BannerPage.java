/*
 * Builds one banner slide: an image loaded over the network with Volley, as wide as the screen and
 * scaled from a 1080-wide design. The image URL and click target come from the IMAGE and URL keys
 * of a JSON object, and the page stays empty unless both keys are read.
 */
package net.sylavel.klpga.banner;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import net.sylavel.klpga.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerPage extends RelativeLayout {
    /**
     * Device width divided by DEFAULT_BANNER_WIDTH; a 720-pixel-wide screen gives 0.667, so the
     * 130-pixel design height becomes round(86.7) = 87.
     */
    private float mSizeRatio;
    private String mTargetUrl;
    /**
     * Screen size at construction; BannerView uses mResolutionX as the slide distance.
     */
    public int mResolutionX;
    public int mResolutionY;
    //이미지 리소스 크기에 따른 변수.
    private final static float DEFAULT_BANNER_WIDTH = 1080;
    private final static float DEFAULT_BANNER_HEIGHT = 130;

    public BannerPage(Context context, JSONObject bannerInfo) {
        super(context);
        initialize(context, bannerInfo);
    }

    public BannerPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void initialize(Context context, JSONObject bannerInfo) {
        // Requires the context to be a MainActivity; any other context fails the cast.
        Display display = ((MainActivity)context).getWindowManager().getDefaultDisplay();
        Point size = DisplayUtil.getSize(display);
        mSizeRatio = size.x / DEFAULT_BANNER_WIDTH;

        mResolutionX = size.x;
        mResolutionY = size.y;

        String imageUrl = null;
        try {
            imageUrl = bannerInfo.getString("IMAGE"); // Image 를 받아오기 위한 url
            mTargetUrl = bannerInfo.getString("URL"); // Pop-up 을 띄우기 위한 url
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // getString throws on a missing key, so a missing IMAGE leaves both values null and a
        // missing URL leaves mTargetUrl null; either way no image is added.
        if( imageUrl != null && mTargetUrl != null){
            RelativeLayout.LayoutParams networkImageParams = new RelativeLayout.LayoutParams(size.x, Math.round(DEFAULT_BANNER_HEIGHT * mSizeRatio));

            NetworkImageView networkImageView = new NetworkImageView(context);
            networkImageView.setLayoutParams(networkImageParams);

            ImageLoader imageLoader = CustomVolleyRequestQueue.getInstance(context).getImageLoader();
            // The listener shows the system progress drawable while loading and the alert icon on
            // failure.
            imageLoader.get(imageUrl, ImageLoader.getImageListener(networkImageView, android.R.drawable.progress_horizontal,
                    android.R.drawable.ic_dialog_alert));
            networkImageView.setImageUrl(imageUrl, imageLoader);
            addView(networkImageView);
        }
    }
}
