/*
 * A layout that embeds a camera preview, passes every preview frame to an STDetectUtil worker
 * pair, and turns a decoded result into a server lookup whose JSON reaches the
 * OnDetectResultListener. The usual order is setApiKey, then login in the background, which sets
 * readyDetectFlag and calls OnReadyCameraListener. Then stDetectStart builds or re-attaches the
 * camera and reopens detection. The path runs onPreviewFrame, then detectPackage, then
 * handlingDetectResult on the main thread, then getProduct. The detectFlag gate lets one result
 * through per cycle, and flash and zoom are remembered so a restarted camera gets them back.
 */
package com.ixbevex.cameramodule;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.gson.JsonObject;
import com.ixbevex.R;
import com.ixbevex.cameramodule.model.DetectResult;
import com.ixbevex.moduleUtil.util.network.NetworkService;
import com.ixbevex.moduleUtil.util.network.model.Authorization;
import com.ixbevex.moduleUtil.util.network.model.Response;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Hosts the STCamera1View preview as a child and forwards its frames to STDetectUtil. Nothing
 * starts until login() has stored an Authorization with an access token. After that, only the
 * first decoded result per detection cycle goes to the server.
 */
public class STCameraView extends FrameLayout implements FrameResultListner{
    /**
     * Set true when the camera starts or resetDetect runs. The first result posted to the main
     * thread clears it, so a second result from the other worker is dropped.
     */
    private boolean detectFlag;
    private STDetectUtil detectUtil;
    /**
     * Computed by every constructor. When true, stDetectStart only logs and never builds a camera.
     */
    private boolean isTablet;
    private boolean isCamera2;
    /**
     * Created once by cameraInit and reused by restartCameraView. It stays null until the first
     * successful stDetectStart.
     */
    private CameraInterface cameraInterface;
    /**
     * Last frame stored by onPreviewFrame, read only by the private getters below.
     */
    private byte[] lastImage;
    private int frameWidth;
    private int frameHeight;

    /**
     * Requested torch state, kept across stops so restartCameraView and cameraInit can apply it.
     */
    private boolean flash;

    private float zoom = 1.0f;

    private OnDetectResultListener listener;

    private NetworkService api = new NetworkService();
    /**
     * Replaced by the login response data. Start, stop and the server lookup each require its JWT
     * and a non-empty access token.
     */
    private Authorization auth = new Authorization();

    private OnReadyCameraListener onReadyCameraListener;
    /**
     * Set only by a login response carrying a JWT or an access token.
     */
    private boolean readyDetectFlag= false;

    static {
        // Loads the OpenCV native library before STDetectUtil builds any Mat.
        System.loadLibrary("opencv_java4");
    }

    public STCameraView(Context context) {
        super(context);
        flash = false;
        zoom = 1.0f;
        IsTablet();
    }

    public STCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads the startFlash XML attribute, defaulting to false. Zoom keeps its 1.0 field
        // default.
        TypedArray attributes = context.obtainStyledAttributes( attrs, R.styleable.STSettings);
        flash = attributes.getBoolean(R.styleable.STSettings_startFlash, false);
        attributes.recycle();
        IsTablet();
    }

    public STCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray attributes = context.obtainStyledAttributes( attrs, R.styleable.STSettings);
        flash = attributes.getBoolean(R.styleable.STSettings_startFlash, false);
        attributes.recycle();
        IsTablet();
    }

    public STCameraView(Context context ,boolean flash) {
        super(context);
        this.flash = flash;
        IsTablet();
    }

    public STCameraView(Context context ,boolean flash, float zoom) {
        super(context);
        this.flash = flash;
        this.zoom = zoom;
        IsTablet();
    }

    /**
     * Masks out the size bits of screenLayout. LARGE and XLARGE count as tablet, and every other
     * size, including undefined, counts as phone.
     */
    public void IsTablet(){
        int screenLayout = getResources().getConfiguration().screenLayout;
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenLayout) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                isTablet = true;
                break;
            default:
                isTablet = false;
                break;
        }

    }
    /**
     * The camera is attached and started before the detector exists, and the frame listener is set
     * last.
     */
    private void cameraInit(Context context){
        cameraInterface = new STCamera1View(context, this.flash, this.zoom);
        addView((STCamera1View) cameraInterface);
        cameraInterface.startCamera();

        detectUtil = new STDetectUtil(this);
        cameraInterface.setFrameResultListener(this);
    }

    /**
     * Returns the hardware support level of the first id in the camera list.
     */
    private int setLevel(Context context) throws CameraAccessException {
        CameraManager cm = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);

        CameraCharacteristics chars = cm.getCameraCharacteristics(cm.getCameraIdList()[0]);

        return chars.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
    }

    /**
     * Only detaches children. cameraInterface is kept, so the next stDetectStart goes through
     * restartCameraView.
     */
    private void stopCameraView(){
        removeAllViews();

        removeView((STCamera1View)cameraInterface);
    }

    /**
     * The first call builds the camera and later calls re-attach it. resetDetect comes after both
     * because only then is detectUtil guaranteed to exist.
     */
    public void stDetectStart(){
        if(auth != null && auth.getJwt() != null && auth.getAccessToken() != null && auth.getAccessToken() != "" && !auth.getAccessToken().isEmpty()){
            if(!isTablet){

                if(cameraInterface == null){
                    startCameraView();
                }else{
                    restartCameraView();
                }

                resetDetect();
            }else{
                Log.e("<ST Module>", "Currently only supports mobile phone. We will also support tablet in the future");
            }
        }
    }

    public void stDetectStop(){
        if(auth != null && auth.getJwt() != null && auth.getAccessToken() != null && auth.getAccessToken() != "" && !auth.getAccessToken().isEmpty()){
            // The torch is turned off while the camera is still attached, then workers are
            // stopped, then the view is removed.
            setFlash(false);
            stopDetect();
            stopCameraView();
        }
    }

    private void startCameraView(){
        // Uses the same monitor as setFlash and setZoom, so they never act on a camera that is
        // only half set up.
        synchronized (STCameraView.this) {
            detectFlag = true;
            cameraInit(getContext());
        }
    }

    private void restartCameraView(){
        synchronized (STCameraView.this){
            if(cameraInterface != null){
                detectFlag = true;
                removeAllViews();

                addView((STCamera1View)cameraInterface);
                cameraInterface.startCamera();
                // Reapplies the zoom and flash values that were set while the camera was detached.
                cameraInterface.setZoom(zoom);
                cameraInterface.setFlash(this.flash);
            }
        }
    }

    public void onPreviewFrame(byte[] image, int frameWidth, int frameHeight) {
        this.lastImage = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;

        // Called for every frame. detectPackage starts a worker only for a size whose busy flag is
        // clear, so most frames are ignored while workers run.
        detectUtil.detectPackage(lastImage, frameWidth, frameHeight);
    }

    /**
     * Called from worker threads. Posting to the main looper makes the check and clear of
     * detectFlag run one at a time: if both sizes decode the same frame, only the first triggers a
     * lookup. With no listener set, the result is dropped and detectFlag stays true.
     */
    public void handlingDetectResult(DetectResult detectResult){
        if(this.listener != null){
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if(detectFlag) {
                        detectFlag = false;
                        successDetect(detectResult);
                    }
                }
            });
        }
    }

    private void successDetect(DetectResult result){
        if(auth != null && auth.getJwt() != null && auth.getAccessToken() != null && auth.getAccessToken() != "" && !auth.getAccessToken().isEmpty()){
           getProduct(result);
        }
    }

    /**
     * Each -1 field becomes an empty string and any other value its decimal text. For example,
     * version 3 gives "3" and country -1 gives "". deviceId and deviceInfo are always empty.
     */
    public void getProduct (DetectResult detectResult) {

        Map<String, String> map = new HashMap<String, String>(){{
            put("versionKey", detectResult.getVersion() == -1 ? "" : String.valueOf(detectResult.getVersion()));
            put("countryKey" , detectResult.getCountry() == -1 ? "" : String.valueOf(detectResult.getCountry()));
            put("industryKey" , detectResult.getIndustry() == -1 ? "" : String.valueOf(detectResult.getIndustry()));
            put("teamKey" , detectResult.getCustomer() == -1 ? "" : String.valueOf(detectResult.getCustomer()));
            put("mainCategoryKey" , detectResult.getMainCategory() == -1 ? "" : String.valueOf(detectResult.getMainCategory()));
            put("subCategoryKey" , detectResult.getSubCategory() == -1 ? "" : String.valueOf(detectResult.getSubCategory()));
            put("projectKey" , detectResult.getProduct() == -1 ? "" : String.valueOf(detectResult.getProduct()));
            put("productKey" , detectResult.getSeq() == -1 ? "" : String.valueOf(detectResult.getSeq()));
            put("isVariable" , detectResult.getIsVariable() == -1 ? "" : String.valueOf(detectResult.getIsVariable()));
            put("isAdminOnly" , detectResult.getIsAdmin() == -1 ? "" : String.valueOf(detectResult.getIsAdmin()));
            put("isDigital" , detectResult.getIsDigital() == -1 ? "" : String.valueOf(detectResult.getIsDigital()));
            put("deviceId" , "");
            put("deviceInfo" , "");
        }};

        api.getIxbeVexApi().getTeamScanResult("Bearer " + auth.getAccessToken(), map).enqueue(new Callback<Response<JsonObject>>() {
            @Override
            public void onResponse(Call<Response<JsonObject>> call, retrofit2.Response<Response<JsonObject>> response) {
                // After a hit, that size's busy flag stays set, so a 404 or empty body needs
                // resetDetect to clear both flags and reopen detectFlag for the next frame.
                if(response.code() == 404){
                    resetDetect();
                }else{
                    if(response.body() != null) {
                        // listener is non-null here because handlingDetectResult checked it before
                        // posting.
                        listener.getDetectResult(response.body().getData());
                    }else{
                        resetDetect();
                    }
                }
            }

            @Override
            public void onFailure(Call<Response<JsonObject>> call, Throwable t) {
               // A network failure only prints. Detection stays closed until resetDetect or
               // stDetectStart runs.
               t.printStackTrace();
            }
        });
    }

    public void stopDetect(){
        // The util flags are set to true, which blocks new workers until resetDetect. Before the
        // first camera start (or on a tablet) there is no detector to stop.
        if(detectUtil != null) {
            detectUtil.stopDetect();
        }
        detectFlag = false;
    }

    /**
     * Requires detectUtil, which exists only after the first camera start.
     */
    public void resetDetect(){ detectUtil.resetDetectFlags();
        detectFlag = true;
    }

    /**
     * Stores the value and applies it at once if a camera exists. setStartFlash below only stores
     * it for the next start.
     */
    public void setFlash(boolean flash){
        this.flash = flash;
        synchronized (STCameraView.this) {
            if(cameraInterface != null){
                cameraInterface.setFlash(flash);
            }
        }
    }

    public void setStartFlash(boolean flash){
        this.flash = flash;
    }

    public void setZoom(float zoom){
        this.zoom = zoom;
        synchronized (STCameraView.this) {
            if(cameraInterface != null){
                cameraInterface.setZoom(zoom);
            }
        }
    }

    /**
     * Stored only, and used when the camera is next created or restarted.
     */
    public void setStartZoom(float zoom){
        this.zoom = zoom;
    }


    /**
     * Must be set before a result arrives, or handlingDetectResult drops it.
     */
    public void setDetectListener(OnDetectResultListener listener){
        this.listener = listener;
    }

    public interface OnDetectResultListener {
        void getDetectResult(JsonObject result);
    }


    public void setReadyCameraListner(OnReadyCameraListener onReadyCameraListener){
        this.onReadyCameraListener = onReadyCameraListener;
    }

    public interface OnReadyCameraListener {
        void readyToCameraView();
    }


    private byte[] getLastImage(){
        return this.lastImage;
    }

    private int getFrameHeight(){
        return this.frameHeight;
    }

    private int getFrameWidth(){
        return this.frameWidth;
    }
    public boolean isReadyDetectFlag(){
        return readyDetectFlag;
    }

    /**
     * Both keys must be non-empty, or nothing is stored and login does not run.
     */
    public void setApiKey(String apiKey, String secretKey){
        if(!(apiKey == null || apiKey == "" || apiKey.isEmpty() )&& !(secretKey == null || secretKey == "" || secretKey.isEmpty())){
            api.setApiKey(apiKey);
            api.setSecretKey(secretKey);
            login();
        }
    }

    public void login (){

        // Asynchronous. A listener set after the response has arrived is not called.
        api.getIxbeVexApi().teamLogin(api.getApiKey(), api.getSecretKey()).enqueue(new Callback<Response<Authorization>>() {
            @Override
            public void onResponse(Call<Response<Authorization>> call, retrofit2.Response<Response<Authorization>> response) {
                // A 400 or an empty body leaves auth unchanged.
                if(response.code() == 400 || response.body() == null) {
                    Log.e("<STModule>", "It's not correct account information.");
                    return;
                }

                // auth is overwritten even with null, which then fails every later token check.
                auth = response.body().getData();

                if(auth != null){
                    // Either token is enough to mark ready, though stDetectStart needs both the
                    // JWT and the access token.
                    if(auth.getJwt() != null || auth.getAccessToken() != null){
                        readyDetectFlag = true;
                        if(onReadyCameraListener != null) {
                            onReadyCameraListener.readyToCameraView();
                        }
                    }
                }else{
                    Log.e("<STModule>", "Please Check API Key");
                }
            }

            @Override
            public void onFailure(Call<Response<Authorization>> call, Throwable t) {
                Log.e("<STModule>", "Please Check Network Connecting");
            }
        });
    }
}
