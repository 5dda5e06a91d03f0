/*
 * Loads the OpenCV Java library on first use; detect returns an empty string for any input.
 */
package com.ixbevex.detectingmodule;

public class Detecting {
    static {
        System.loadLibrary("opencv_java4");
    }
    public static String detect(long matAddrRgba, int stnFlag) {
        return "";
    }
}
