/*
 * Holds one request URL, fixed at construction and read by subclasses through getUrl.
 */
package net.sylavel.klpga.common.httpRequest;

public class Req {
    private String url;

    public Req(String url) {
        this.url = url;
    }

    protected String getUrl() {
        return this.url;
    }
}
