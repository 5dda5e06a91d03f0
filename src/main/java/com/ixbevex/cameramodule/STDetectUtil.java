/*
 * Runs native pattern detection on preview frames at two sizes, each on its own short-lived
 * worker, and hands any decoded string to STCameraView. Static boolean flags act as busy markers
 * shared by all instances. A size starts a new worker only while its flag is false. A miss clears
 * the flag, but a hit leaves it set until resetDetectFlags. stopDetect interrupts running workers
 * and sets both flags so no new ones start.
 */
package com.ixbevex.cameramodule;

import com.ixbevex.cameramodule.model.DetectResult;
import com.ixbevex.moduleUtil.stnative.STNative;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class STDetectUtil {
    /**
     * Both sentinels, compared case-insensitively, count as a miss.
     */
    public static final String NOTFOUND = "notFound";
    public static final String FINDPATTERN = "findPattern";
    public static boolean isDetectSize1024 = false;
    public static boolean isDetectSize512 = false;
    public static boolean isDetecSize256 = false;

    public static boolean isFindPattern = false;

    public static Thread threadSize1024;
    public static Thread threadSize512;
    public static Thread threadSize256;

    public STCameraView stCameraView;

    /**
     * Clearing the static flags here also reopens detection for any other instance.
     */
    public STDetectUtil(STCameraView stCameraView){
        this.stCameraView = stCameraView;
        resetDetectFlags();
    }

    // Runs the 512 and 256 detections on separate threads; the frame is a YUV buffer of height * 1.5 rows
    public void detectPackage(byte[] image, int frameWidth, int frameHeight){

        if(!isDetectSize512){
            isDetectSize512 = true;
            threadSize512 = (new Thread(new Runnable() {
                @Override
                public void run() {
                    // Rows are height plus half of it. A 640x480 frame gives a 720-row, 640-column
                    // single-channel Mat filled from the start of image.
                    Mat mat = new Mat(frameHeight + frameHeight / 2, frameWidth, CvType.CV_8UC1);
                    mat.put(0, 0, image);
                    String msg = STNative.getInstance().detect(mat.getNativeObjAddr(), 512);
                    if(!msg.equalsIgnoreCase(NOTFOUND) && !msg.equalsIgnoreCase(FINDPATTERN)){
                        DetectResult result = new DetectResult();
                        result.setResult(msg);
                        // On a hit the flag is not cleared, so this size stays idle until
                        // resetDetectFlags.
                        stCameraView.handlingDetectResult(result);
                        threadSize512 = null;
                        mat.release();
                    }else{
                        // On a miss the flag is cleared so the next frame retries, unless
                        // stopDetect interrupted this worker and set the flag to stop.
                        if(!Thread.currentThread().isInterrupted()) {
                            // interrupt only sets the status checked here. A worker inside the
                            // native call still finishes and may report a hit.
                            isDetectSize512 = false;
                        }
                        mat.release();
                        threadSize512 = null;
                    }
                }
            }));
            threadSize512.start();
        }

        // Same protocol as the 512 worker, using its own flag and thread field.
        if(!isDetecSize256){
            isDetecSize256 = true;
            threadSize256 = (new Thread(new Runnable() {
                @Override
                public void run() {
                    Mat mat = new Mat(frameHeight + frameHeight / 2, frameWidth, CvType.CV_8UC1);
                    mat.put(0, 0, image);
                    String msg = STNative.getInstance().detect(mat.getNativeObjAddr(), 256);
                    if(!msg.equalsIgnoreCase(NOTFOUND) && !msg.equalsIgnoreCase(FINDPATTERN)){
                        DetectResult result = new DetectResult();
                        result.setResult(msg);
                        stCameraView.handlingDetectResult(result);
                        threadSize256 = null;
                        mat.release();
                    }else{
                        if(!Thread.currentThread().isInterrupted()) {
                            isDetecSize256 = false;
                        }
                        mat.release();
                        threadSize256 = null;
                    }
                }
            }));
            threadSize256.start();
        }
    }

    public void resetDetectFlags(){
        isDetectSize512 = false;
        isDetecSize256 = false;
    }

    public void stopDetect(){
        // Read into locals because workers set the static fields to null when they finish.
        Thread threadSize512 = STDetectUtil.threadSize512;
        if(threadSize512 != null){
            threadSize512.interrupt();
        }

        Thread threadSize256 = STDetectUtil.threadSize256;
        if(threadSize256 != null){
            threadSize256.interrupt();
        }

        // Set after interrupting, so detectPackage starts nothing even if a worker has already
        // ended.
        isDetectSize512 = true;
        isDetecSize256 = true;
    }
}
