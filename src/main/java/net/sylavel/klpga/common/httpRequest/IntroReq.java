/*
 * Device-check request with its own Result subtype, built on BaseReq's endpoint and Fire parsing.
 */
package net.sylavel.klpga.common.httpRequest;

public class IntroReq extends BaseReq {
    public static class Result extends BaseReq.Result {
        public Result(String result) {
            super(result);
        }
    }

    public IntroReq.Result toResult(String string) {
        return null;
    }
}
