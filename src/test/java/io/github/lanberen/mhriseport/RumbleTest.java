/*
 * Runs Rumble under Robolectric against the phone's default vibrator, reached through
 * VibratorManager, and checks what that vibrator's shadow records. One test covers a test buzz
 * when no controller has a motor, one covers the cases where set leaves the phone still, and one
 * checks the amplitude curve.
 */
package io.github.lanberen.mhriseport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RumbleTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Vibrator phone =
            ((VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();

    @Test
    public void aTestBuzzReachesThePhoneWhenNoControllerHasAMotor() {
        Rumble rumble = new Rumble(context);
        assertTrue(rumble.available(true));
        rumble.test(100, true);
        assertTrue(shadowOf(phone).isVibrating());
        // A test buzz at level 100 lasts 60 ms on the phone.
        assertEquals(60, shadowOf(phone).getMilliseconds());
        // Idling the main looper through 350 ms of fake time lets the buzz run out, so the phone
        // is still afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertFalse(shadowOf(phone).isVibrating());
    }

    @Test
    public void thePhoneStaysStillWhenNotAllowedOrTooWeakWithoutAmplitudeControl() {
        Rumble rumble = new Rumble(context);
        // With the last argument false the phone stays still, even at full strength.
        rumble.set(1f, 1f, 100, false);
        assertFalse(shadowOf(phone).isVibrating());
        // Without amplitude control, a strength of 0.05 leaves the phone still while 0.5 starts
        // it, and level 0 stops it again.
        shadowOf(phone).setHasAmplitudeControl(false);
        rumble.set(0.05f, 0f, 100, true);
        assertFalse(shadowOf(phone).isVibrating());
        rumble.set(0.5f, 0f, 100, true);
        assertTrue(shadowOf(phone).isVibrating());
        rumble.set(0.5f, 0f, 0, true);
        assertFalse(shadowOf(phone).isVibrating());
    }

    @Test
    public void amplitudeFollowsThePowerCurveAndTheLevel() {
        // The checked values fit round(strength^0.7 * 255 * level / 100) capped at 255: strength 1
        // at level 50 gives 127.5, rounded to 128, and 0.5 at level 100 gives about 0.616 * 255 =
        // 157; strength 3 or level 200 only reach the cap.
        assertEquals(0, Rumble.amplitude(0f, 100));
        assertEquals(255, Rumble.amplitude(1f, 100));
        assertEquals(255, Rumble.amplitude(3f, 100));
        assertEquals(128, Rumble.amplitude(1f, 50));
        assertEquals(Math.round(Math.pow(0.5, 0.7) * 255), Rumble.amplitude(0.5f, 100));
        assertEquals(255, Rumble.amplitude(1f, 200));
    }
}
