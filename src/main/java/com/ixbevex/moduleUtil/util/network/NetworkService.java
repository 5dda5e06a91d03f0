package com.ixbevex.moduleUtil.util.network;

import android.os.Handler;
import android.os.Looper;

import com.ixbevex.moduleUtil.util.constants.ConstantsKt;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The scan server's client: holds the team's API keys and builds the Retrofit API. Callbacks come
 * on the main thread.
 */
public class NetworkService {
    /**
     * The scan server's address, chosen by the module's build flags; a run may point it elsewhere
     * before the first call.
     */
    public static String baseUrl = ConstantsKt.IS_MASTER ? "https://api.ixbevex.example/"
            : ConstantsKt.DEV ? "https://dev-api.ixbevex.example/" : "https://stage-api.ixbevex.example/";

    private String apiKey;
    private String secretKey;
    private IxbeVexApi ixbeVexApi;

    public IxbeVexApi getIxbeVexApi() {
        if (ixbeVexApi == null) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            ixbeVexApi = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(mainHandler::post)
                    .build()
                    .create(IxbeVexApi.class);
        }
        return ixbeVexApi;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
