/*
 * Shows a rotating strip of banners downloaded as a JSON array. loadBannerData queues a Volley
 * GET, and on the response setBanner builds one BannerPage per usable entry in the inner
 * container, tagged "page" plus the entry's array index. It then starts a Timer whose ticks are
 * posted to the thread that set it up; each tick slides the previous page out to the left while
 * the next slides in from the right. The last response text is stored in shared preferences, so an
 * identical response leaves the running set untouched. Detaching from the window cancels the
 * Timer.
 */
package net.sylavel.klpga.banner;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.Timer;
import java.util.TimerTask;

import net.sylavel.klpga.R;
import net.sylavel.klpga.common.utility.ConfigUtil;
import net.sylavel.klpga.common.utility.MLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerView extends RelativeLayout {
    private static final String TAG = "KLPGA";
    private static final int DEFAULT_DELAY = 3000;
    private static final int DEFAULT_PERIOD = 3000;
    private static final int DEFAULT_DURATION = 1000;

    private RelativeLayout mContainer;

    private Timer mTimer;
    /**
     * Number of ticks so far; the page shown at a tick is mCounter modulo the response length.
     */
    private int mCounter;
    private int mRemainder;
    private int mTimerDelay;
    private int mTimerPeriod;
    private int mAnimationDuration;
    private Context mContext;
    /**
     * False once setBanner has met a null response or a target URL rejected by
     * ConfigUtil.isValidatedUrl.
     */
    private boolean mCheckResult;

    public BannerView(Context context) {
        super(context, null);
        initialize(context, DEFAULT_DELAY, DEFAULT_PERIOD, DEFAULT_DURATION);
    }

    public BannerView(Context context, int delay, int period, int duration) {
        super(context, null);
        initialize(context, delay, period, duration);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initialize(context, DEFAULT_DELAY, DEFAULT_PERIOD, DEFAULT_DURATION);
    }

    private void initialize(Context context, int delay, int period, int duration) {
        mContext = context;

        // Zero selects the default, so a delay of 0 starts after 3000 ms rather than at once.
        mTimerDelay = (delay == 0) ? DEFAULT_DELAY : delay;
        mTimerPeriod = (period == 0) ? DEFAULT_PERIOD : period;
        mAnimationDuration = (duration == 0) ? DEFAULT_DURATION : duration;

        // setBanner sets it false on a bad target URL and back to true on each new response.
        setCheckUrl(true);
        bindView(mContext);
    }

    private void bindView(Context context) {
        // Guard so the layout is inflated and the container looked up only once per view.
        if (null != mContainer)
            return;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.banner_view, this, false);

        if (0 == getChildCount())
            addView(view);

        mContainer = view.findViewById(R.id.container);
    }

    /* 서버에서 Json 받아오는 함수를 Thread 로 구동하는 함수 */
    public void loadBannerData(String url) {
        JsonArrayRequest jsonArrayRequest =
                new JsonArrayRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                try {
                                    // A missing URL or IMAGE key counts as empty: the entry is
                                    // skipped, or its empty target URL fails the check.
                                    setBanner(response);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request shows the Volley error text in a long toast, and any
                        // pages already shown stay.
                        Toast.makeText(mContext, error.toString(), Toast.LENGTH_LONG).show();
                        error.printStackTrace();
                    }
                });

        // The app's shared queue, so repeated calls start no new dispatcher threads.
        CustomVolleyRequestQueue.getInstance(mContext).getRequestQueue().add(jsonArrayRequest);
    }

    /*Volley 에서 받아온 Banner 이미지를 출력*/
    private void setBanner(JSONArray response) throws JSONException {
        if (response == null) {
            setCheckUrl(false);
        } else {
            // The helper returns an empty string when nothing has been stored yet, and that never
            // equals a JSON array's text.
            String lastBannerData = SharedPreferencesHelper.getString(mContext, "BannerData", "JSONString");

            if (mContainer != null) {
                // Skips the rebuild only when pages are showing and the array text matches the
                // stored one, so the running rotation keeps its position.
                if (mContainer.getChildCount() != 0 && response.toString().equals(lastBannerData)) {
                    return;
                }
            }
            // A cancelled Timer cannot be rescheduled, so the old one is dropped along with its
            // pages and a new one is made below; on the first response there is no Timer and
            // nothing is removed.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
                mCounter = 0;

                removeAllBannerPage();
            }
            mTimer = new Timer();
            setCheckUrl(true);

            String pageNum;
            for (int i = 0; i < response.length(); i++) {
                // Tags use the entry's index, not the count of pages added, so a skipped entry
                // leaves a gap: if only entries 0 and 2 are usable, the pages are page0 and page2.
                pageNum = "page" + i;
                String bannerTargetUrl = ((JSONObject) response.get(i)).optString("URL");
                String bannerChangeUrl = ((JSONObject) response.get(i)).optString("IMAGE");

                // Entries whose IMAGE does not start with http are skipped without touching the
                // check flag.
                if (bannerChangeUrl != null && bannerChangeUrl.startsWith("http")) {
                    if (!ConfigUtil.isValidatedUrl(bannerTargetUrl, "BannerView")) {
                        setCheckUrl(false);
                        continue;
                    }
                    addPage(response, (JSONObject) response.get(i), pageNum);
                }
            }
            MLog.d("MainActivity_onResume", String.valueOf(getCheckUrl()));
            // One rejected target URL hides the whole set: every page added in this pass is
            // removed.
            if (!getCheckUrl()) {
                removeAllBannerPage();
            }

            // Rotation starts when the array has more than one entry, counted before any entries
            // are skipped.
            if (1 < response.length()) {
                setAnimation(response.length());
            }
            // Stored after building, so the next response is compared with this one.
            SharedPreferencesHelper.putString(mContext, "BannerData", "JSONString", response.toString());
        }
    }

    private void addPage(final JSONArray bannerInfos, final JSONObject bannerInfo, String tag) {
        final BannerPage bannerPage = new BannerPage(mContext, bannerInfo);
        bannerPage.setTag(tag);
        bannerPage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent urlResourceIntent = new Intent(Intent.ACTION_VIEW);
                    urlResourceIntent.setData(Uri.parse(bannerInfo.getString("URL")));
                    mContext.startActivity(urlResourceIntent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Pages added to the container have no layout rules, so they overlap at the same spot
        // until align and the animations move them.
        mContainer.addView(bannerPage);
    }

    private void setAnimation(final int lengthOfBannerInfos) {
        // Created on the calling thread, which on the Volley response path is the main thread, so
        // each tick's view work is posted back there from the Timer's own thread.
        final Handler handler = new Handler();
        // Runs every mTimerPeriod ms after a first wait of mTimerDelay ms.
        mTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // With 3 entries, counter 0 gives current page0 and
                                        // previous page2, counter 1 gives page1 and page0, counter
                                        // 2 gives page2 and page1, and then it wraps.
                                        mRemainder = mCounter % lengthOfBannerInfos;
                                        int previousPageNumber = ((mRemainder == 0) ? lengthOfBannerInfos : mRemainder) - 1;
                                        BannerPage currentView = findViewWithTag("page" + mRemainder);
                                        BannerPage previousView = findViewWithTag("page" + previousPageNumber);
                                        // Pages may be missing (skipped or removed), nothing to animate then;
                                        // the next tick moves on to the next page.
                                        if (currentView == null || previousView == null) {
                                            mCounter++;
                                            return;
                                        }
                                        int currentResolutionX = currentView.mResolutionX;
                                        // Puts every page except the outgoing one just off the
                                        // right edge, so the incoming page starts there and the
                                        // rest stay hidden.
                                        align(lengthOfBannerInfos, currentResolutionX, previousPageNumber);

                                        ObjectAnimator previousViewObjectAnimator = ObjectAnimator.ofFloat(previousView, "x", 0, -currentResolutionX);
                                        ObjectAnimator currentViewObjectAnimator = ObjectAnimator.ofFloat(currentView, "x", currentResolutionX, 0);

                                        AnimatorSet animatorSet = new AnimatorSet();
                                        animatorSet.playTogether(previousViewObjectAnimator, currentViewObjectAnimator);

                                        if (mAnimationDuration != 0) {
                                            animatorSet.setDuration(mAnimationDuration);
                                        }
                                        animatorSet.start();
                                        mCounter++;
                                    }
                                });
                            }
                        }
                , mTimerDelay, mTimerPeriod);
    }

    /**
     * Moves each existing page other than exceptionPage to x = currentScreenResolutionX; tags with
     * no page, such as those of skipped entries, are passed over.
     */
    private void align(int lengthOfBannerInfos, int currentScreenResolutionX, int exceptionPage) {
        for(int i = 0; i < lengthOfBannerInfos; i++) {
            if(exceptionPage != i) {
                BannerPage bannerPage = findViewWithTag("page" + i);
                if(bannerPage != null) {
                    bannerPage.setX(currentScreenResolutionX);
                }
            }
        }
    }

    /**
     * The activity is going away: its rotation Timer thread would otherwise run on and hold this
     * view.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (mTimer != null) {
            // mTimer is not cleared here, so a later setBanner cancels it again, which Timer
            // allows, and then replaces it.
            mTimer.cancel();
        }
        super.onDetachedFromWindow();
    }

    public void removeAllBannerPage() {
        // Each pass looks at child 0 and removes it if it is a BannerPage, at most as many times
        // as the starting child count.
        int childCount = mContainer.getChildCount();
        for(int i = 0; i < childCount; i++) {
            if(mContainer.getChildAt(0) instanceof BannerPage) {
                mContainer.removeView(mContainer.getChildAt(0));
            }
        }
    }

    public boolean getBannerRemoved() {
        // True when the container is empty or its first child is not a BannerPage.
        boolean bannerRemoved = true;

        int childCount = mContainer.getChildCount();
        for(int i = 0; i < childCount; i++) {
            if(mContainer.getChildAt(0) instanceof BannerPage) {
                bannerRemoved = false;
                break;
            }
        }
        return bannerRemoved;
    }

    public boolean getCheckUrl() {
        return mCheckResult;
    }

    public void setCheckUrl(boolean check) {
        this.mCheckResult = check;
    }
}
