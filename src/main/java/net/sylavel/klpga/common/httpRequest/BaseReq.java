/*
 * Base for form POST requests to the device-check endpoint, with Fire to run any Post and reduce
 * its reply to one string. Fire reads the whole body as UTF-8, joining lines without their breaks,
 * and splits the text at the first '|'. Subclasses add form entities through Post and turn the
 * string into their own result with toResult.
 */
package net.sylavel.klpga.common.httpRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public abstract class BaseReq extends Post {
    private static final String TAG = "KLPGA | BaseReq";

    public static final String URL_KLPGA = "http://www.vendor.example";
    protected static final String URL_API = URL_KLPGA + "/mobile/deviceCheck.do";

    /**
     * Status prefixes a reply can carry; Fire checks only SUCCESS, and it uses a literal rather
     * than this field.
     */
    public final String SUCCESS = "SUCCESS";
    public final String NOT_ALLOWED = "NOT ALLOWED";
    public final String SERVICE_NOT_FOUND = "SERVICE NOT FOUND";
    public final String WRONG_MSG = "WRONG_MSG";

    public static class Result {
        public Result(String result) {}
    }

    public BaseReq() {
        super(URL_API);
    }

    /**
     * Returns null when there is no response or entity, or when reading or splitting throws; an
     * IOException from the request itself propagates.
     */
    public static String Fire(Post req) throws IOException {
        String result = null;

        HttpResponse httpResponse = req.Request();

        if(null != httpResponse) {
            HttpEntity entity = httpResponse.getEntity();
            if(null != entity) {
                BufferedReader bufferedReader = null;
                try {
                    InputStream inputStream = entity.getContent();
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 1024);

                    StringBuilder stringBuilder = new StringBuilder(1024);
                    String line = bufferedReader.readLine();
                    while (null != line) {
                        stringBuilder.append(line);
                        line = bufferedReader.readLine();
                    }

                    result = stringBuilder.toString();

                    bufferedReader.close();

                    // Response format: "STATUS|payload"
                    int delim = result.indexOf('|');
                    // "SUCCESS|abc" gives abc and "NOT ALLOWED|x" gives NOT ALLOWED; with no '|'
                    // the substring call throws and the catch makes the result null.
                    if(-1 < delim && result.startsWith("SUCCESS")) {
                        result = result.substring(delim + 1);
                    }
                    else {
                        result = result.substring(0, delim);
                    }
                }
                catch(Exception e) {
                    result = null;
                    if(null != bufferedReader) {
                        try {
                            bufferedReader.close();
                        } catch(IOException ignored) {
                        }
                    }
                }
            }
        }
        return result;
    }

    public abstract Object toResult(String string);
}
