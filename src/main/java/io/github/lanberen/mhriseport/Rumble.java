/*
 * Plays rumble on controller motors or, failing those, on the phone's own vibrator. set turns a
 * low and a high strength plus a level percentage into 60 ms one-shot vibrations, so it must be
 * called again and again to keep a motor running. Controllers are rescanned on first use and every
 * two seconds while active; test posts repeat calls on the main looper. All state changes happen
 * under lock.
 */
package io.github.lanberen.mhriseport;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.InputDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the rumble motors of the connected controllers, falling back to the phone's vibrator
 * when that is allowed and no controller has a motor. Motors without amplitude control skip
 * amplitudes below 48.
 */
final class Rumble {
  private final Context context;
  /**
   * Guards pads, phone, active and scannedAt, which both the caller's thread and main-looper
   * callbacks touch.
   */
  private final Object lock = new Object();
  private final Handler main = new Handler(Looper.getMainLooper());

  private final List<Vibrator[]> pads = new ArrayList<>();
  private Vibrator phone;
  private boolean active;
  /**
   * Starts one interval in the past so that the elapsed-time check passes on the first call.
   */
  private long scannedAt = -SCAN_EVERY_MS;
  /**
   * Kept as one instance so test can remove a pending stop with removeCallbacks.
   */
  private final Runnable endTest = () -> stop();

  Rumble(Context context) {
    this.context = context;
  }

  /**
   * Zero or negative level, or both strengths at zero or below, stops everything instead of
   * playing.
   */
  void set(float low, float high, int level, boolean phoneAllowed) {
    synchronized (lock) {
      if (level <= 0 || (low <= 0 && high <= 0)) {
        stopLocked();
        return;
      }
      long now = SystemClock.uptimeMillis();
      // Rescan the controllers at most every two seconds while rumbling.
      if (!active || now - scannedAt >= SCAN_EVERY_MS) {
        scan();
        scannedAt = now;
      }
      active = true;
      // If no pads were found and the phone isn't allowed, nothing plays, but active still becomes
      // true.
      if (pads.isEmpty() && phoneAllowed) {
        Vibrator builtIn = phoneVibrator();
        if (builtIn != null) play(builtIn, Math.max(low, high), level);
        return;
      }
      for (Vibrator[] pad : pads) {
        // Motors after the first two get no play call; stop still cancels them.
        if (pad.length >= 2) {  // two-motor pads: each motor gets its own play call from here
          play(pad[0], low, level);
          play(pad[1], high, level);
        } else {
          play(pad[0], Math.max(low, high), level);
        }
      }
    }
  }

  void stop() {
    synchronized (lock) {
      stopLocked();
    }
  }

  /**
   * Buzzes at 0.9 strength, played again every DURATION_MS until the posted stop 350 ms later.
   */
  void test(int level, boolean phoneAllowed) {
    // A repeated test replaces the pending stop.
    main.removeCallbacks(endTest);
    set(0.9f, 0.9f, level, phoneAllowed);
    // Posts repeats at 60, 120, 180, 240 and 300 ms, covering the gap until the stop at 350 ms.
    for (int at = DURATION_MS; at < 350; at += DURATION_MS)
      main.postDelayed(() -> set(0.9f, 0.9f, level, phoneAllowed), at);
    main.postDelayed(endTest, 350);
  }

  /**
   * Always rescans, so the answer reflects controllers connected right now.
   */
  boolean available(boolean phoneAllowed) {
    synchronized (lock) {
      scan();
      scannedAt = SystemClock.uptimeMillis();
      return !pads.isEmpty() || (phoneAllowed && phoneVibrator() != null);
    }
  }

  private void stopLocked() {
    // Does nothing when already idle, so repeated stops cost no cancel calls.
    if (!active) return;
    active = false;
    for (Vibrator[] pad : pads)
      for (Vibrator motor : pad) motor.cancel();
    if (phone != null) phone.cancel();
  }

  private Vibrator phoneVibrator() {
    // Only a vibrator that reports hardware is cached; otherwise the lookup runs again on the next
    // call.
    if (phone != null) return phone;
    try {
      Vibrator candidate;
      if (Build.VERSION.SDK_INT >= 31) {
        VibratorManager manager =
            (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
        candidate = manager == null ? null : manager.getDefaultVibrator();
      } else {
        candidate = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
      }
      if (candidate != null && candidate.hasVibrator()) phone = candidate;
    } catch (RuntimeException e) {
      System.err.println("[rumble] couldn't get the phone's vibrator: " + e);
    }
    return phone;
  }

  private void play(Vibrator motor, float value, int level) {
    int amplitude = amplitude(value, level);
    boolean controllable = motor.hasAmplitudeControl();
    // Motors without amplitude control can only play at the default strength, so values below 48
    // cancel them rather than play at full force.
    if (amplitude <= 0 || (!controllable && amplitude < 48)) {
      motor.cancel();
      return;
    }
    // The 60 ms one-shot runs out unless set is called again within that time.
    motor.vibrate(VibrationEffect.createOneShot(DURATION_MS,
        controllable ? amplitude : VibrationEffect.DEFAULT_AMPLITUDE));
  }

  // Applies a 0.7 power curve to the strength, then the level percentage.
  static int amplitude(float value, int level) {
    if (value <= 0) return 0;
    float clamped = Math.min(1f, value);
    // A strength of 0.5 at level 100 gives about 0.616, so an amplitude of 157; levels over 100
    // are capped at 255 below.
    float force = (float) Math.pow(clamped, 0.7) * (level / 100f);
    return Math.round(Math.min(1f, force) * 255f);
  }

  private static final int DURATION_MS = 60;
  private static final long SCAN_EVERY_MS = 2000;

  private void scan() {
    // Motors of the previous scan are stopped before the list is rebuilt.
    if (active)
      for (Vibrator[] pad : pads)
        for (Vibrator motor : pad) motor.cancel();
    pads.clear();
    try {
      for (int id : InputDevice.getDeviceIds()) {
        InputDevice device = InputDevice.getDevice(id);
        // Only physical devices reporting joystick or gamepad sources are kept, and only if they
        // have at least one motor with hardware.
        if (device == null || device.isVirtual()) continue;
        int src = device.getSources();
        if ((src & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
            && (src & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD) continue;
        List<Vibrator> motors = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 31) {
          VibratorManager manager = device.getVibratorManager();
          for (int vid : manager.getVibratorIds()) {
            Vibrator motor = manager.getVibrator(vid);
            if (motor.hasVibrator()) motors.add(motor);
          }
        } else {
          Vibrator motor = device.getVibrator();
          if (motor != null && motor.hasVibrator()) motors.add(motor);
        }
        if (!motors.isEmpty()) pads.add(motors.toArray(new Vibrator[0]));
      }
    } catch (RuntimeException e) {
      // A failure partway through leaves no pads, so set falls back to the phone if allowed.
      pads.clear();
      System.err.println("[rumble] couldn't list the controllers: " + e);
    }
  }
}
