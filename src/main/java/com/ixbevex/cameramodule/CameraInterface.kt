/*
 * Common controls for a camera view: lifecycle, flash, zoom, monochrome and a frame listener.
 */
package com.ixbevex.cameramodule

interface CameraInterface {
    fun startCamera()
    fun stopCamera()
    fun setFlash(isFlash: Boolean)
    fun setZoom(zoom: Float)
    fun setMonochrome(flag: Int)
    fun setFrameResultListener(listener: FrameResultListner?)
}
