/*
 * Runs a portrait camera scan screen: it obtains camera permission, wires an STCameraView to this
 * activity as its detect and ready listener, and lets four toggle icons switch sound, vibration,
 * flash and zoom. Each tap flips a nullable Boolean field in onClick and then calls a setter that
 * repaints the icon, and flash and zoom are also pushed to the camera view. When the view reports
 * a result through getDetectResult, the activity beeps and vibrates according to those flags and
 * then opens ResultActivity with the result's url. Scanning starts in readyToCameraView and again
 * in onResume, and stops in onPause, but only once the view reports it is ready.
 */
package net.sylavel.klpga

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.media.SoundPool.OnLoadCompleteListener
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.gson.JsonObject
import com.ixbevex.cameramodule.STCameraView
import java.util.ArrayList

/**
 * Implements both STCameraView listener interfaces, so the view calls back into getDetectResult
 * and readyToCameraView. The single onClick serves all four toggle icons.
 */
class IxbeVexActivity : AppCompatActivity(), STCameraView.OnDetectResultListener, View.OnClickListener,
    STCameraView.OnReadyCameraListener {

    /**
     * Toggle icons are looked up in initActivity, and every later use dereferences them with !!,
     * so they must exist in the layout before startSetting or any click runs.
     */
    var detect_iv_sound: ImageView ?= null
    var detect_iv_vibration: ImageView ?= null
    var detect_iv_flash: ImageView ?= null
    var detect_iv_zoom: ImageView ?= null

    /**
     * Toggle states stay null until startSetting sets them all to false, while onClick, onResume
     * and playBeepSoundAndVibrate unwrap them with !!, so startSetting must run first.
     */
    var sound:Boolean? = null
    var vibrate:Boolean? = null
    var isZoom:Boolean? = null
    var isFlash:Boolean? = null

    /**
     * Only initCameraModule assigns this, and it runs only once camera permission is held; until
     * then the lifecycle methods skip the view through their null checks.
     */
    var stCameraView : STCameraView?=null

    //TODO: 발급받은 API K키 입력해주세요.
    var API_KEY:String = "YOUR_API_KEY"
    /**
     * Both keys are handed to the camera view in initCameraModule.
     */
    var SECRET_KEY:String = "YOUR_SECRET_KEY"

    /**
     * This request code is passed to requestPermissions, but onRequestPermissionsResult does not
     * compare it.
     */
    private val PERMISSION_REQUEST_CAMERA = 1

    /**
     * Zoom factor sent to the camera view: 1.0 normally, and 1.5 while zoom is toggled on.
     */
    var zoom=1f
    /**
     * Vibration length in milliseconds for each detection.
     */
    val VIBRATEDURATION:Long = 200

    var sp_SoundPool : SoundPool?= null
    /**
     * The SoundPool load callback sets this, and playback is skipped until then; beepSound holds
     * the sample id that load returns.
     */
    private var isSoundLoaded = false
    private var beepSound = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ixbevex)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Runs before initActivity, so if permission is already held the camera view is wired
        // during this call; otherwise wiring waits for onRequestPermissionsResult.
        permissionCheck(this, arrayOf(Manifest.permission.CAMERA));

        initActivity()
        // Must follow initActivity, because startSetting dereferences the icons.
        startSetting()

        setSoundPool(this)
    }

        /**
         * Resets all four toggles to off and paints each icon white on the inactive circle. This
         * is where the flags first get non-null values.
         */
        fun startSetting() {
        isZoom = false
        isFlash = false
        vibrate = false
        sound = false
        detect_iv_zoom!!.setColorFilter(getColor(if (isZoom!!) R.color.colorYellow else R.color.colorWhite))
        detect_iv_zoom!!.setBackgroundResource(if (isZoom!!) R.drawable.circle_flash_active else R.drawable.circle_flash_deactive)
        detect_iv_flash!!.setColorFilter(getColor(if (isFlash!!) R.color.colorYellow else R.color.colorWhite))
        detect_iv_flash!!.setBackgroundResource(if (isFlash!!) R.drawable.circle_flash_active else R.drawable.circle_flash_deactive)
        detect_iv_sound!!.setColorFilter(getColor(if (sound!!) R.color.colorYellow else R.color.colorWhite))
        detect_iv_sound!!.setBackgroundResource(if (sound!!) R.drawable.circle_flash_active else R.drawable.circle_flash_deactive)
        detect_iv_vibration!!.setColorFilter(getColor(if (!vibrate!!) R.color.colorWhite else R.color.colorYellow))
        detect_iv_vibration!!.setBackgroundResource(if (!vibrate!!) R.drawable.circle_flash_deactive else R.drawable.circle_flash_active)
    }

    /**
     * Paints the icon yellow on the active circle when on and white on the inactive circle when
     * off, then switches the camera flash to match.
     */
    fun setFlashCameraFlash(isFlash : Boolean){
        detect_iv_flash!!.setColorFilter(getColor(if (isFlash) R.color.colorYellow else R.color.colorWhite))
        detect_iv_flash!!.setBackgroundResource(if (isFlash) R.drawable.circle_flash_active else R.drawable.circle_flash_deactive)
        stCameraView!!.setFlash(isFlash);
    }

    /**
     * 2. 카메라 줌 관련 이벤트
     */
    // TODO: 3. 해당 함수는 줌 버튼을 누를 때 실행
    fun setZoom(isZoom : Boolean){
        // Paints the icon from the argument but sends the zoom field to the camera, so onClick
        // updates zoom before calling this.
        detect_iv_zoom!!.setColorFilter(getColor(if(isZoom) R.color.colorYellow else R.color.colorWhite))
        detect_iv_zoom!!.setBackgroundResource(if (isZoom) R.drawable.circle_flash_active else  R.drawable.circle_flash_deactive)
        stCameraView!!.setZoom(zoom);
    }

    /**
     * 4. 스캔 결과에 따라서 진동 기능 관련 이벤트
     */
    // TODO: 5. 해당 함수는 진동 버튼을 누를 때 실행
    fun setVibrate(vibrate:Boolean){
        // Only repaints the icon; onClick changes the vibrate field, which playBeepSoundAndVibrate
        // reads.
        detect_iv_vibration!!.setColorFilter(getColor(if(vibrate) R.color.colorYellow else R.color.colorWhite))
        detect_iv_vibration!!.setBackgroundResource(if (vibrate) R.drawable.circle_flash_active else  R.drawable.circle_flash_deactive)
    }

    /**
     * 6. 스캔 결과에 따라서 소리 재생 관련 이벤트
     */
    // TODO: 7. 해당 함수는 소리 버튼을 누를 때 실행
    fun setSound(sound:Boolean){
        // Only repaints the icon; onClick changes the sound field, which playBeepSoundAndVibrate
        // reads.
        detect_iv_sound!!.setColorFilter(getColor(if(sound) R.color.colorYellow else R.color.colorWhite))
        detect_iv_sound!!.setBackgroundResource(if (sound) R.drawable.circle_flash_active else  R.drawable.circle_flash_deactive)
    }

    /**
     * Flips the flag of whichever icon was tapped, then calls its setter with the new value.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.detect_iv_vibration -> {
                vibrate = !vibrate!!
                setVibrate(vibrate!!)
            }
            R.id.detect_iv_sound -> {
                sound = !sound!!
                setSound(sound!!)
            }
            R.id.detect_iv_flash -> {
                isFlash = !isFlash!!
                setFlashCameraFlash(isFlash!!)
            }
            R.id.detect_iv_zoom -> {
                isZoom = !isZoom!!
                // For example, the first tap sets isZoom to true and zoom to 1.5, and the next tap
                // sets isZoom to false and zoom back to 1.0.
                zoom = if(isZoom!!) 1.5F else 1F
                setZoom(isZoom!!)
            }
        }
    }

    // 카메라 모듈 초기 설정
    fun initCameraModule() {
        // The null check matters because findViewById yields null when the id is absent. Both
        // listeners must be registered so that detection results and the ready signal reach this
        // activity.
        stCameraView = findViewById<STCameraView>(R.id.st_camera)
        if (stCameraView != null) {
            stCameraView!!.setDetectListener(this)
            stCameraView!!.setReadyCameraListner(this)

            // 해당 함수는 발급받은 key를 적용하는 함수
            stCameraView!!.setApiKey(API_KEY, SECRET_KEY);
        }
    }

    // 카메라 모듈 스캔 시작
    override fun onResume() {
        super.onResume()
        if (stCameraView != null) {
            // Restarts scanning on return to the foreground and reapplies the current zoom and
            // flash; before the view is ready, readyToCameraView does the first start instead.
            if (stCameraView!!.isReadyDetectFlag()) {
                stCameraView!!.setStartZoom(zoom);
                stCameraView!!.setStartFlash(isFlash!!);
                stCameraView!!.stDetectStart()
            }
        }
    }

    override fun onDestroy() {
        // The ?. skips release when setSoundPool never built a pool.
        sp_SoundPool?.release()
        super.onDestroy()
    }

    // 카메라 모듈 스캔 종료
    override fun onPause() {
        super.onPause()
        if (stCameraView != null) {
            // Stops detection only when the view has reported ready, mirroring onResume.
            if (stCameraView!!.isReadyDetectFlag()) {
                stCameraView!!.stDetectStop()
            }
        }
    }

        private fun initActivity() {
        // Looks up the four icons and routes their clicks to onClick; startSetting and every
        // setter rely on these lookups.
        detect_iv_sound = findViewById<ImageView>(R.id.detect_iv_sound)
        detect_iv_vibration = findViewById<ImageView>(R.id.detect_iv_vibration)
        detect_iv_flash = findViewById<ImageView>(R.id.detect_iv_flash)
        detect_iv_zoom = findViewById<ImageView>(R.id.detect_iv_zoom)

        // 1. OnClick Listener
        detect_iv_sound!!.setOnClickListener(this)
        detect_iv_vibration!!.setOnClickListener(this)
        detect_iv_flash!!.setOnClickListener(this)
        detect_iv_zoom!!.setOnClickListener(this)
    }

    // 권한 체크
    fun permissionCheck(mContext : Context,  requirePermissions : Array<String>) {
        // Collects only permissions not yet granted; an empty list means all are held, and the
        // camera module is set up at once.
        var deniedPermissions = ArrayList<String>()
        for (permission in requirePermissions) {
            // 요청한 권한을 순회하면서 현재 허가가 되어있는지 체크한다.
            // 허가되어 있지 않다면 거절한 권한들을 저장하였다가 물어볼 권한들을 물어본다.
            val checkPermission =
                ContextCompat.checkSelfPermission(mContext, permission)
            if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission)
            }
        }

        if (deniedPermissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this, deniedPermissions.toTypedArray(),
                PERMISSION_REQUEST_CAMERA
            )
        } else {
            // 모든 권한이 이미 허용되어있을 때
            initCameraModule()
        }
    }

    /**
     * 권한을 물어본 직후 실행되는 콜백 함수.
     * 권한설정을 확인하여, 설정되어있으면 동작 수행
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty grantResults does nothing. Any denial closes the activity; if all are granted,
        // permissionCheck runs again, now finds nothing denied and calls initCameraModule.
        if (grantResults.isNotEmpty()) {
            // 하나라도 거부한다면.
            if (grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
                finish()
            } else {
                permissionCheck(this, arrayOf(Manifest.permission.CAMERA));
            }
        }
    }

    /**
     * 1. 스캔 결과 관련 개체 설정
     */
    fun setSoundPool(context : Context?) {
        // Builds the pool only once, and later calls do nothing.
        if (!isSoundLoaded && sp_SoundPool == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val audioAttributes = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)

                    .setUsage(AudioAttributes.USAGE_GAME)

                    .build()
                // On API 21 and later, a builder allows up to five streams; older devices use the
                // legacy constructor with one stream on the alarm stream.
                sp_SoundPool = SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setMaxStreams(5)
                    .build()
            } else {
                sp_SoundPool = SoundPool(1, AudioManager.STREAM_ALARM, 0)
            }
            // The flag is set on completion whatever the status value is.
            sp_SoundPool!!.setOnLoadCompleteListener(OnLoadCompleteListener { soundPool, sampleId, status -> isSoundLoaded = true })
            // Loading is asynchronous, so the returned sample id is only played after the
            // completion flag is set.
            beepSound = sp_SoundPool!!.load(context, R.raw.beep, 1)
        }
    }

    /**
     * 2. 스캔 결과 진동, 소리 관련 실행
     */
    @SuppressLint("MissingPermission")
    fun playBeepSoundAndVibrate(context: Activity) {
        // Reads both flags with !!, so startSetting must have run first.
        if (vibrate!!) {
            val vibrator: Vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrator.vibrate(VIBRATEDURATION)
        }
        if (sound!!) {
            // Any exception while reading the volume or playing is swallowed, so getDetectResult
            // still goes on to the result screen.
            try {
                val audioManager: AudioManager = context.getSystemService(AUDIO_SERVICE) as AudioManager
                val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
                val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
                // Plays at the music stream's current fraction of its maximum; for example, 7 of
                // 15 gives about 0.47 for both the left and right channels.
                val volume = current / max
                context.volumeControlStream = AudioManager.STREAM_MUSIC
                if (isSoundLoaded) {

                    sp_SoundPool!!.play(beepSound, volume, volume, 1, 0, 1.0f)
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * 3. 스캔 결과 화면 이동
     */
    private fun gotoDetectResult(result : JsonObject) {
        // A JSON null url becomes an empty-string extra for ResultActivity.
        var url : String = ""
        if (!result.get("url").isJsonNull) {
            url = result.get("url").asString
        }
        var intent : Intent= Intent(this, ResultActivity::class.java)
        intent.putExtra("url", url);
        startActivity(intent)
    }

    /**
     * STCameraModule SDK 필수 설정(오버라이드)
     */
    override fun getDetectResult(result: JsonObject) {
        // Feedback runs before navigating to the result screen.
        playBeepSoundAndVibrate(this)
        gotoDetectResult(result);
    }

    /**
     * 카메라 모듈 실행 준비 완료 시점
     */
    override fun readyToCameraView() {
        // The first start after the view is ready always uses flash off and zoom 1.0, whatever the
        // toggle fields hold.
        stCameraView!!.setStartFlash(false);
        stCameraView!!.setStartZoom(1F);
        stCameraView!!.stDetectStart()
    }


}
