package com.ixbevex.moduleUtil.util.network.model;

/**
 * The scan server's answer: its payload under "data".
 */
public class Response<T> {
    private T data;

    public T getData() {
        return data;
    }
}
