/*
 * Declares the detect and embed entry points implemented in the STNDK native library, which is
 * loaded when the class is first used. getInstance creates one shared object on its first call and
 * returns that same object on later calls.
 */
package com.ixbevex.moduleUtil.stnative;

public class STNative {
    static {
        System.loadLibrary("STNDK");
    }
    public static STNative instance;
    public native String detect(long matAddrRgba, int stnFlag);
    public native long embed(long inputImageAddress, int intputImageWidth, int inputImageHeight, int rotate, int cameraLensFacing, int stnFlag, long stampImageAddress, int anchorType, int embeddingMode);
    public static STNative getInstance() {
        if (instance == null)
            instance = new STNative();
        return instance;
    }
}
