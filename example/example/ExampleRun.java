/*
 * Drives one payment end to end under Robolectric with the server and ACS objects from StandIns,
 * acting as the cardholder. The "example" system property picks the path: it sets the server's
 * frictionless flag and the ACS uiType. The test launches CheckoutActivity with the server's
 * endpoint and DS key material, then waits until either a result is recorded or the widget starts
 * another activity. In the second case it opens that activity as the challenge screen, answers it,
 * clicks submit and waits for the result.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.privador.android.sdk.ChallengeFlowActivity;
import com.privador.android.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AcsStandIn;
import standin.StandIns;
import standin.ThreeDsServerStandIn;

/**
 * Runs the example app under Robolectric against the 3DS Server and ACS stand-ins and plays the cardholder:
 * {@code mvn -B test -Dtest=ExampleRun [-Dexample=text|oob|frictionless]}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void pay() throws Exception {
        // Defaults to "text"; any value other than "oob" or "frictionless" behaves like text.
        String mode = System.getProperty("example", "text");
        ThreeDsServerStandIn server = StandIns.server();
        AcsStandIn acs = StandIns.acs();
        server.frictionless = mode.equals("frictionless");
        // For example -Dexample=oob gives "04"; text and frictionless both give "01".
        acs.uiType = mode.equals("oob") ? "04" : "01";

        Intent checkout = new Intent(RuntimeEnvironment.getApplication(), CheckoutActivity.class)
                .putExtra(CheckoutActivity.ENDPOINT, server.endpoint())
                .putExtra(CheckoutActivity.DS_ID, server.dsId)
                .putExtra(CheckoutActivity.DS_KEY, server.dsPublicKeyJwk())
                .putExtra(CheckoutActivity.DS_KEY_ID, server.dsKeyId())
                .putExtra(CheckoutActivity.DS_CA, server.dsCaCertificatePem());
        CheckoutActivity app = Robolectric.buildActivity(CheckoutActivity.class, checkout).setup().get();
        // Either condition ends the wait: a result (frictionless outcome or error) or a pending
        // started activity (challenge). peek leaves the intent in place for getNextStartedActivity
        // below.
        StandIns.await(() -> app.result != null || shadowOf(app).peekNextStartedActivity() != null, 30_000);

        // With no result yet, the pending intent is taken as the challenge screen.
        if (app.result == null) {
            // the widget opened the challenge screen: the cardholder answers it
            ChallengeFlowActivity screen = Robolectric.buildActivity(ChallengeFlowActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            // The screen fills its layout after creation, so the test waits until the submit
            // button exists.
            StandIns.await(() -> screen.findViewById(R.id.submit_btn) != null, 30_000);
            if (mode.equals("oob")) {
                System.out.println("[cardholder] approves the payment in the bank's app");
                // Out-of-band: the ACS marks its latest transaction as approved; the submit click
                // below still has to follow.
                acs.approveOob(acs.lastAcsTransID());
            } else {
                // Text: the ACS supplies the expected code for its latest transaction, which is
                // then typed into the field.
                String code = acs.answer(acs.lastAcsTransID());
                System.out.println("[cardholder] types the code from the SMS: " + code);
                ((EditText) screen.findViewById(R.id.editText)).setText(code);
            }
            // Clicked in both modes; the wait below ends when the completion or error callback
            // writes result.
            screen.findViewById(R.id.submit_btn).performClick();
            StandIns.await(() -> app.result != null, 30_000);
        }
    }
}
