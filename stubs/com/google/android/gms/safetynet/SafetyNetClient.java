// Stand-in for Play services' com.google.android.gms.safetynet.SafetyNetClient (no device check can run here): attests
// at once with an unsigned JWS whose payload carries the nonce.
package com.google.android.gms.safetynet;

import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class SafetyNetClient {
    private final Context context;

    SafetyNetClient(Context context) {
        this.context = context;
    }

    /** "header.payload." with header {"alg":"none"} and payload {nonce, apkPackageName, ctsProfileMatch, basicIntegrity}. */
    public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        try {
            String payload = new JSONObject()
                    .put("nonce", Base64.getEncoder().encodeToString(nonce))
                    .put("apkPackageName", context.getPackageName())
                    .put("ctsProfileMatch", true)
                    .put("basicIntegrity", true)
                    .toString();
            Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
            String jws = encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".";
            return Tasks.forResult(new SafetyNetApi.AttestationResponse(jws));
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
    }
}
