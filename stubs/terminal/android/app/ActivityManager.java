// Stand-in for the LED terminal's framework ActivityManager (its maker's android.app.ActivityManager, with the
// terminal's four LEDs and its beeper), a host no registry serves: just the methods LedController calls, keeping each
// LED's state and printing each beep. It is compiled apart, with LedController, into target/terminal-classes (its own
// source folder, stubs/terminal), so that the app's classes and Robolectric keep Android's ActivityManager.
package android.app;

public class ActivityManager {
    private boolean blue, yellow, green, red;

    public void showBlue(boolean show) {
        blue = show;
    }

    public void showYellow(boolean show) {
        yellow = show;
    }

    public void showGreen(boolean show) {
        green = show;
    }

    public void showRed(boolean show) {
        red = show;
    }

    public boolean isBlueLedShow() {
        return blue;
    }

    public boolean isYellowLedShow() {
        return yellow;
    }

    public boolean isGreenLedShow() {
        return green;
    }

    public boolean isRedLedShow() {
        return red;
    }

    public boolean isAllLedShow() {
        return blue && yellow && green && red;
    }

    public boolean isAllLedHide() {
        return !blue && !yellow && !green && !red;
    }

    /** Beeps length ms, times times; close stops the beeper instead. */
    public void playBeep(boolean close, int length, int times) {
        System.out.println(close ? "beeper: stopped" : "beeper: " + times + " x " + length + " ms");
    }
}
