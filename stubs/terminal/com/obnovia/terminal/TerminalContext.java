// Stand-in for the LED terminal's Context as its framework gives it to an app, a host: getSystemService("activity")
// is the terminal's ActivityManager (the stand-in beside it). Compiled apart with it (stubs/terminal).
package com.obnovia.terminal;

import android.app.ActivityManager;
import android.content.ContextWrapper;

public class TerminalContext extends ContextWrapper {
    private final ActivityManager activityManager = new ActivityManager();

    public TerminalContext() {
        super(null);
    }

    @Override
    public Object getSystemService(String name) {
        return "activity".equals(name) ? activityManager : null;
    }
}
