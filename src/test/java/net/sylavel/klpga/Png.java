package net.sylavel.klpga;

import java.util.Base64;
import java.util.function.Supplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** A server's answer with a 1x1 PNG image, for the tests' image requests. */
public final class Png {
    private static final byte[] IMAGE = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private Png() {
    }

    public static MockResponse response() {
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(IMAGE));
    }

    /** Answers /images/... with the PNG and every other request with what other gives. */
    public static Dispatcher imagesOr(Supplier<MockResponse> other) {
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().startsWith("/images/") ? response() : other.get();
            }
        };
    }
}
