/*
 * Loads the OpenCV Java library on first use; embed ignores its other arguments and returns
 * inputImageAddress unchanged.
 */
package com.ixbevex.embeddingmodule;

public class Embedding {
    static {
        System.loadLibrary("opencv_java4");
    }
    public static long embed(long inputImageAddress, int intputImageWidth, int inputImageHeight, int rotate, int cameraLensFacing, int stnFlag, long stampImageAddress, int anchorType, int embeddingMode) {
        return inputImageAddress;
    }
}
