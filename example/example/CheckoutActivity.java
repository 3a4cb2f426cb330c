/*
 * Builds a 3DS configuration from the intent extras and starts a challenge-widget authentication
 * as the activity is created. The directory server identifier keys three parameters (public key
 * JWK, key id, CA certificate PEM) in one ConfigParameters and is also set as the configuration's
 * DS identifier, so the two must agree. The callbacks log each protocol step. The challenge
 * completion and the transaction error both store their printed line in result, which another
 * thread can poll to know the run has ended.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solvolia.threeds.widget.ChallengeWidget;
import com.solvolia.threeds.widget.Configuration;
import com.solvolia.threeds.widget.ThreeDSCallbacks;

import org.emvco.threeds.core.ConfigParameters;

/**
 * The app's checkout screen: it authenticates the payment with the challenge widget and prints each step and the outcome.
 * The 3DS Server endpoint and the directory server's keys come with the intent.
 */
public class CheckoutActivity extends Activity {
    /**
     * Extra keys shared with ExampleRun, which fills them before starting this activity.
     */
    static final String ENDPOINT = "endpoint", DS_ID = "dsId", DS_KEY = "dsKey", DS_KEY_ID = "dsKeyId", DS_CA = "dsCa";

    /** The outcome or the error, once there is one. */
    volatile String result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String dsId = intent.getStringExtra(DS_ID);
        // All three parameters are filed under the same dsId that setDsIdentifier receives below.
        ConfigParameters directoryServers = new ConfigParameters();
        directoryServers.addParam(dsId, "publicKeyJwk", intent.getStringExtra(DS_KEY));
        directoryServers.addParam(dsId, "publicKeyId", intent.getStringExtra(DS_KEY_ID));
        directoryServers.addParam(dsId, "caCertificatePem", intent.getStringExtra(DS_CA));

        ThreeDSCallbacks callbacks = new ThreeDSCallbacks();
        callbacks.getSupportedVersions().setAfter(versions -> print("supported versions: DS " + versions.getDsIdentifier()));
        callbacks.getAuthenticate().setBefore(parameters -> print("AReq ready, sdkMaxTimeout " + parameters.getSdkMaxTimeout()));
        callbacks.getHttpConnection().setAfter(response -> print("3DS Server answered " + response.getDecodedBody().keySet()));
        callbacks.getAuthenticate().setAfter(aRes -> print("ARes: transStatus " + aRes.getTransStatus()));
        // print returns its argument, so result holds exactly the logged line; the field is
        // volatile so a waiting thread sees the write.
        callbacks.getChallenge().setCompleted(outcome -> result = print("OUTCOME: transStatus " + outcome.getTransStatus()));
        // An error also sets result, so a waiter stops on failure as well as on a challenge
        // outcome.
        callbacks.getTransaction().setError(error -> result = print("ERROR: " + error.toJson()));

        Configuration configuration = new Configuration.Builder()
                .setCallbacks(callbacks)
                .setDsIdentifier(dsId)
                .setConfig(directoryServers)
                .build(intent.getStringExtra(ENDPOINT), this);
        // Starts only once the callbacks and configuration are complete; being in onCreate, every
        // creation of the activity starts a new authentication.
        new ChallengeWidget(configuration).authenticate("api");
    }

    /**
     * Prefixes the line with "[app]" on standard output and returns it unchanged so callers can
     * assign it.
     */
    private static String print(String line) {
        System.out.println("[app] " + line);
        return line;
    }
}
