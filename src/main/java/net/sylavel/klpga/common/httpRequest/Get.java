/*
 * Holds a URL for a GET request through Req and adds no behavior.
 */
package net.sylavel.klpga.common.httpRequest;

public class Get extends Req {
    public Get(String url) {
        super(url);
    }
}
