/*
 * Shows a live preview from the legacy android.hardware.Camera on a SurfaceView and passes each
 * preview frame to a FrameResultListner. The surface callbacks drive it. surfaceCreated opens the
 * camera on a CameraHandlerThread if needed, then sets orientation, flash and zoom. surfaceChanged
 * picks focus and preview size and restarts preview with the frame callback. surfaceDestroyed
 * releases the camera and the thread. setFlash and setZoom use the same mCamera and do nothing
 * until it is open.
 */
package com.ixbevex.cameramodule

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.hardware.Camera
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import java.util.regex.Pattern

/**
 * isStartFlash and startZoom are reapplied in both surfaceCreated and surfaceChanged, so a later
 * setFlash or setZoom lasts only until the next surface change.
 */
class STCamera1View(context: Context?, var isStartFlash: Boolean,var startZoom:Float) : SurfaceView(context), SurfaceHolder.Callback,
    Camera.PreviewCallback, CameraInterface {
    /**
     * Written on the CameraHandlerThread by oldOpenCamera and read by the caller after
     * newOpenCamera returns; volatile makes that write visible.
     */
    @Volatile
    private var mCamera: Camera? = null
    /**
     * Created by newOpenCamera and quit in surfaceDestroyed; preview callbacks run on this thread
     * because the camera is opened from it.
     */
    private var mThread: CameraHandlerThread? = null
    /**
     * When null, onPreviewFrame drops frames.
     */
    private var frameResultListener: FrameResultListner? = null

    init {
        holder.addCallback(this)
    }
    override fun setFrameResultListener(listener: FrameResultListner?) {
        frameResultListener = listener
    }

    /**
     * Runs on the CameraHandlerThread. Camera.open gives the first back-facing camera or null when
     * there is none. Frames may arrive before surfaceChanged sets prPreviewSize.
     */
    internal fun oldOpenCamera() {
        try {
            mCamera = Camera.open()
            if (mCamera != null) {
                mCamera!!.setPreviewCallback(this)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    // region getter setter

    private var prPreviewSize: Camera.Size? = null
    /**
     * Read-modify-write of the parameters; does nothing before the camera is open, and an
     * exception from setParameters reaches the caller.
     */
    override fun setFlash(isFlash: Boolean) {
        if (mCamera != null) {
            val parameter: Camera.Parameters = mCamera!!.parameters
            if (isFlash) {
                parameter.flashMode = Camera.Parameters.FLASH_MODE_TORCH
            } else {
                parameter.flashMode = Camera.Parameters.FLASH_MODE_OFF
            }
            mCamera!!.parameters = parameter
        }
    }

    /**
     * Maps the factor to the raw "zoom" step as (zoom - 1) * 20, truncated: 1.0 gives 0, 1.57
     * gives 11, and a factor below 1 gives a negative step.
     */
    override fun setZoom(zoom: Float) {
        if (mCamera != null) {
            val parameter: Camera.Parameters = mCamera!!.parameters
            val step = ((zoom - 1) * 20).toInt()
            parameter.set("zoom", step)
            mCamera!!.parameters = parameter
        }
    }

    override fun setMonochrome(flag: Int) {
    }

    override fun startCamera() {
        //Not Required
    }

    override fun stopCamera() {
        //Not Required
    }

    // endregion

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Any failure, including a camera that stayed null so mCamera!! throws, is only logged and
        // preview does not start.
        try {
            if (mCamera == null) {
                newOpenCamera()
            }
            val params = mCamera!!.parameters
            // Anything but landscape is treated as portrait: the preview is turned 90 degrees on
            // screen and setRotation tags captured pictures the same way.
            if (resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                params["orientation"] = "portrait"
                mCamera!!.setDisplayOrientation(90)
                params.setRotation(90)
            } else {
                params["orientation"] = "landscape"
                mCamera!!.setDisplayOrientation(0)
                params.setRotation(0)
            }
            // Committed before setFlash and setZoom, since each reads the current parameters and
            // writes them back.
            mCamera!!.setParameters(params)
            setFlash(isStartFlash)
            setZoom(startZoom)
            mCamera!!.setPreviewDisplay(holder)
            mCamera!!.startPreview()
        } catch (e: java.lang.Exception) {
            Log.d("ContentValues", "Error setting camera preview: " + e.message)
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        if (mCamera != null) {
            // The torch is switched off while the camera is still held. A camera that rejects the
            // flash mode is still released.
            try {
                setFlash(false)
            } catch (e: java.lang.Exception) {
            }
            // The callback is removed before stopPreview and release, so no frame reaches
            // onPreviewFrame from a released camera.
            mCamera!!.setPreviewCallback(null)
            mCamera!!.stopPreview()
            mCamera!!.release()
            mCamera = null
        }
        // The next surface opens the camera on a new thread.
        mThread?.quitSafely()
        mThread = null
    }

    /**
     * Returns the supported preview size with the largest area inside width by height, or null.
     * With a 1280x720 bound, 640x480 and 1280x720 fit, 1920x1080 does not, so 1280x720 wins.
     */
    private fun getBestPreviewSize(width: Int, height: Int): Camera.Size? {
        val parameters = mCamera!!.parameters
        var result: Camera.Size? = null
        for (size in parameters.supportedPreviewSizes) {
            if (size.width <= width && size.height <= height) {
                if (result == null) {
                    result = size
                } else {
                    val resultArea = result.width * result.height
                    val newArea = size.width * size.height
                    if (newArea > resultArea) result = size
                }
            }
        }
        return result
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
        // If your preview can change or rotate, take care of those events here.
        if (mCamera == null) newOpenCamera()
        // Returns quietly when the camera still could not be opened or the surface is gone.
        if (mCamera == null || holder.surface == null) {
            return

        }
        // Preview is stopped before reconfiguring; a failure here, such as no preview running, is
        // ignored.
        try {
            mCamera!!.stopPreview()
        } catch (e: java.lang.Exception) {
        }

        try {
            mCamera!!.setPreviewDisplay(holder)
            val parameters = mCamera!!.parameters
            val focusModes = parameters.supportedFocusModes
            if (focusModes.contains("continuous-picture")) {
                parameters.focusMode = "continuous-picture"
            }
            mCamera!!.parameters = parameters

            prPreviewSize = parameters.previewSize



            // The context must be an Activity; otherwise the cast throws, the catch logs it and
            // preview stays stopped.
            val display = (context as Activity).windowManager.defaultDisplay
            val displaysize = Point()
            display.getSize(displaysize)


            val bestSize =
                generateValidPreviewSize(mCamera!!, displaysize.x, displaysize.y)
            prPreviewSize = bestSize.previewSize
            mCamera!!.parameters = bestSize

            setFlash(isStartFlash)
            setZoom(startZoom)

            mCamera!!.setPreviewCallback(this)
            mCamera!!.startPreview()
        } catch (e: java.lang.Exception) {
            Log.d("ContentValues", "Error starting camera preview: " + e.message)
        }
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // resolveSize takes the spec size under EXACTLY, the suggested minimum under UNSPECIFIED,
        // and the smaller of the two under AT_MOST.
        val width: Int = View.resolveSize(
            suggestedMinimumWidth,
            widthMeasureSpec
        )
        val height: Int = View.resolveSize(
            suggestedMinimumHeight,
            heightMeasureSpec
        )
        setMeasuredDimension(width, height)
    }

    /**
     * Keeps sizes whose width/height is within 0.1 of h/w and picks the height nearest h, falling
     * back to nearest height alone. With w 1080, h 1920, 1920x1080 matches 1.78; 640x480 at 1.33
     * is skipped. Null or empty sizes give null.
     */
    fun getOptimalPreviewSize(sizes: List<Camera.Size>?, w: Int, h: Int): Camera.Size? {
        val ASPECT_TOLERANCE = 0.1
        val targetRatio = h.toDouble() / w
        if (sizes == null) return null
        var optimalSize: Camera.Size? = null
        var minDiff = Double.MAX_VALUE
        val targetHeight = h
        // Try to find an size match aspect ratio and size
        for (size in sizes) {
            val ratio: Double = size.width.toDouble() / size.height
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size
                minDiff = Math.abs(size.height - targetHeight).toDouble()
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE
            for (size in sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size
                    minDiff = Math.abs(size.height - targetHeight).toDouble()
                }
            }
        }
        return optimalSize
    }

    /**
     * Creates the thread once, posts the open and waits until it has run, so mCamera is set (or
     * null when the open failed) on return.
     */
    private fun newOpenCamera() {
        if (mThread == null) {
            mThread = CameraHandlerThread()
        }
        // Holding the thread's monitor lets openCamera call wait; notifyCameraOpened needs the
        // same monitor, so it notifies only after wait releases it and the wake-up cannot be
        // missed.
        synchronized(mThread!!) { mThread!!.openCamera() }
    }

    /**
     * Chooses a focus mode, applies "key=value" strings, turns denoise off and pushes everything
     * to the camera, returning the same Parameters. Later focus checks override earlier ones:
     * continuous-picture beats continuous-video, auto, infinity, fixed.
     */
    fun getBestCameraParameters(
        cameraParam: Array<String?>?,
        parameters: Camera.Parameters
    ): Camera.Parameters {

        val focusModes = parameters.supportedFocusModes
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_FIXED
        }
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_INFINITY
        }
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
        }

        try {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
            }
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        var cp = ""
        // cameraParam is dereferenced here outside any try, so a null array throws.
        for (i in cameraParam!!.indices) {
            cp += cameraParam[i]
        }


        for (i in cameraParam.indices) {
            val s = cameraParam[i]
            // "a=b=c" uses b; an entry with no "=" fails at index 1 and the catch below skips it.
            // A null entry throws here, before the try.
            val typeAndValue = s!!.split("=").toTypedArray()
            try {
                if (typeAndValue[0] != null && typeAndValue[1] != null) {
                    // A "defaultset" entry carries "saturation,contrast" and is applied to the
                    // camera at once as well as to parameters.
                    if (typeAndValue[0].startsWith("defaultset")) {
                        val pattern = Pattern.compile("^[a-zA-Z]*$")
                        val parts = typeAndValue[1].split(",").toTypedArray()
                        val cameraParams = mCamera!!.parameters
                        // The current saturation, or else the first listed saturation value,
                        // decides whether a named or a numeric value is expected.
                        var saturationMin = cameraParams["saturation"]
                        if (saturationMin == null) {
                            val values =
                                cameraParams["saturation-values"].split(",").toTypedArray()
                            saturationMin = values[0]
                        }
                        if (saturationMin == null) saturationMin =
                            cameraParams["saturation-step"]
                        val isMin = pattern.matcher(saturationMin)
                        val isOnOff = pattern.matcher(parts[0])
                        // Letters-only, including empty, counts as named; values are set only when
                        // both are the same kind: "5" with "3" is applied, "5" with "high" is not.
                        if (isMin.matches() && isOnOff.matches() || !isMin.matches() && !isOnOff.matches()) {
                            cameraParams["saturation"] = parts[0]
                            cameraParams["contrast"] = parts[1]
                            mCamera!!.parameters = cameraParams
                            parameters["saturation"] = parts[0]
                            parameters["contrast"] = parts[1]
                        }
                        continue
                    }
                    // These keys get their own try so a rejected value is dropped quietly; other
                    // keys fall to the outer catch, which skips that entry.
                    if (typeAndValue[0].equals("auto-exposure", ignoreCase = true)
                        || typeAndValue[0].equals("metering-mode", ignoreCase = true)
                        || typeAndValue[0].equals("metering", ignoreCase = true)
                    ) {
                        try {
                            parameters[typeAndValue[0]] = typeAndValue[1]
                        } catch (e: Exception) {
                        }
                    } else {
                        parameters[typeAndValue[0]] = typeAndValue[1]
                    }
                } else {
                    continue
                }

            } catch (e: Exception) {
            }
        }



        // All collected settings reach the camera in one setParameters call; any Throwable is
        // ignored and the parameters are returned either way.
        try {
            parameters["denoise"] = "denoise-off"
            mCamera!!.parameters = parameters
        } catch (e: Throwable) {

        }
        return parameters
    }

    /**
     * A looper thread the camera is opened on; openCamera must be called while holding this
     * object's monitor, as newOpenCamera does.
     */
    inner class CameraHandlerThread : HandlerThread("CameraHandlerThread") {
        var mHandler: Handler? = null

        init {
            // start must come first: looper waits until the new thread's looper is ready.
            start()
            mHandler = Handler(looper)
        }

        fun openCamera() {
            mHandler!!.post {
                oldOpenCamera()
                notifyCameraOpened()
            }
            // An interrupt ends the wait early and is swallowed, so the caller can return before
            // the open has run.
            try {
                (this as Object).wait()
            } catch (e: InterruptedException) {
            }
        }

        @Synchronized
        fun notifyCameraOpened() {
            (this as Object).notify()
        }
    }


    /**
     * Runs on the thread that opened the camera. prPreviewSize is read from the camera if frames
     * arrive before surfaceChanged sets it; data passes through unchanged.
     */
    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        if (prPreviewSize == null) {
            val parameters = camera.parameters
            prPreviewSize = parameters.previewSize
        }
        if (frameResultListener != null) {
            frameResultListener!!.onPreviewFrame(
                data, prPreviewSize!!.width,
                prPreviewSize!!.height
            )
        }
    }

    companion object {
        private const val ASPECT_RATIO_TOLERANCE =
            0.01f // Allow calculated aspect ratios to differ by a very small fudge factor
        private const val MAX_ASPECT_DISTORTION = 0.15
        /**
         * Returns at once with 1920x1080 when it is supported. Otherwise it picks the preview size
         * that matches some picture size's ratio within 0.01 and whose long-to-short ratio is
         * closest to 16:9, within 0.15. For example, 1280x720 gives 1.78 with distortion 0, while
         * 1440x1080 gives 1.33 and is rejected. If no size qualifies, the current size is kept.
         */
        private fun generateValidPreviewSize(
            camera: Camera,
            width: Int,
            height: Int
        ): Camera.Parameters {
            val parameters = camera.parameters
            val supportedPreviewSizes = parameters.supportedPreviewSizes
            val supportedPictureSizes = parameters.supportedPictureSizes
            var optimalSize: Camera.Size? = null
            var minDiff = MAX_ASPECT_DISTORTION
            for (size in supportedPreviewSizes) {
                val previewWidth = size.width
                val previewHeight = size.height
                if (previewWidth == 1920 && previewHeight == 1080) {
                    parameters.setPreviewSize(previewWidth, previewHeight)
                    return parameters
                }
                val previewRatio = previewWidth.toFloat() / previewHeight
                for (pictureSize in supportedPictureSizes) {
                    if (Math.abs(previewRatio - pictureSize.width.toFloat() / pictureSize.height) < ASPECT_RATIO_TOLERANCE) {

                        var portraitWidth: Int
                        var portraitHeight: Int
                        // Swaps so portraitHeight is the longer side, making 720x1280 and 1280x720
                        // score alike.
                        val isAspectRatioSame: Boolean = if (previewWidth < previewHeight) {
                            portraitWidth = previewWidth
                            portraitHeight = previewHeight
                            true
                        } else {
                            portraitWidth = previewHeight
                            portraitHeight = previewWidth
                            false
                        }
                        // Long side over short side, compared against 16:9
                        val aspectRatio = portraitHeight.toDouble() / portraitWidth
                        val distortion = Math.abs(aspectRatio - (16.0 / 9))
                        // Strict comparison keeps the first of equally distorted sizes. 1280x768
                        // gives 1.667, distortion 0.111, and stays unless 1280x720 at 0 follows.
                        if (distortion < minDiff) {
                            minDiff = distortion
                            optimalSize = size
                        }
                    }
                }
            }

            if (optimalSize != null) {
                parameters.setPreviewSize(optimalSize.width, optimalSize.height)
            }
            return parameters
        }
    }
}
