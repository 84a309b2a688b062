/*
 * Base of the phone tests: before each test it lays out the stub phone with nothing ungranted and
 * builds a focused JayActivity, whose helpers then pass JSON arguments straight to
 * JayNativeDeviceCommands.execute.
 */
package kr.cynetia.pet.dev;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import kr.cynetia.pet.dev.stubs.StubPhone;
import kr.cynetia.pet.dev.stubs.StubProviders;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A phone as the device run lays it out: providers, every permission, telephony and a battery. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StubPhone.LocationService.class, StubPhone.Carrier.class})
public abstract class JayPhoneTest {
    JayActivity a;

    @Before public void phone() throws Exception {
        StubPhone.layOut(RuntimeEnvironment.getApplication(), new JSONArray(), 45);
        a = Robolectric.buildActivity(JayActivity.class).setup().windowFocusChanged(true).get();
    }

    void seed(String rows) throws Exception {
        StubProviders.seed(a.getContentResolver(), new JSONObject(rows));
    }

    // Returns only the details object of the result, after idling the main looper so work the
    // command posted has run before the caller looks.
    JSONObject run(String op, String args) throws Exception {
        JSONObject details = JayNativeDeviceCommands.execute(a, op, new JSONObject(args)).getJSONObject("details");
        shadowOf(Looper.getMainLooper()).idle();
        return details;
    }

    // Returns the message of the IllegalArgumentException or SecurityException a command throws; a
    // command that completes fails the test, and the final return is never reached because fail
    // throws.
    String error(String op, String args) throws Exception {
        try {
            JayNativeDeviceCommands.execute(a, op, new JSONObject(args));
        } catch (IllegalArgumentException | SecurityException e) {
            return e.getMessage();
        }
        fail(op + " " + args + " passed");
        return null;
    }
}
