/*
 * Receives each camera preview frame as raw bytes, with its width and height.
 */
package com.ixbevex.cameramodule

interface FrameResultListner {
    fun onPreviewFrame(image: ByteArray?, frameWidth: Int, frameHeight: Int)
}
