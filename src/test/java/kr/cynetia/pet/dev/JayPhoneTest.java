package kr.cynetia.pet.dev;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Looper;

import kr.cynetia.pet.dev.stubs.StubPhone;
import kr.cynetia.pet.dev.stubs.StubProviders;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** A phone as the device run lays it out: providers, every permission, telephony and a battery. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StubPhone.LocationService.class, StubPhone.Carrier.class})
public abstract class JayPhoneTest {
    JayActivity a;

    @Before public void phone() throws Exception {
        StubProviders.registerAll();
        android.app.Application app = RuntimeEnvironment.getApplication();
        for (String p : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions) shadowOf(app).grantPermissions(p);
        for (String f : new String[] {PackageManager.FEATURE_TELEPHONY_CALLING, PackageManager.FEATURE_TELEPHONY_MESSAGING})
            shadowOf(app.getPackageManager()).setSystemFeature(f, true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        a = Robolectric.buildActivity(JayActivity.class).setup().windowFocusChanged(true).get();
    }

    void seed(String rows) throws Exception {
        StubProviders.seed(a.getContentResolver(), new JSONObject(rows));
    }

    JSONObject run(String op, String args) throws Exception {
        JSONObject details = JayNativeDeviceCommands.execute(a, op, new JSONObject(args)).getJSONObject("details");
        shadowOf(Looper.getMainLooper()).idle();
        return details;
    }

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
