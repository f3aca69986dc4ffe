// Stand-in for the Chromium content shell's CommandLine (not served by any registry): the switches
// given to the browser. b() tells whether it is initialised, c() is the instance, a(name) asks for
// a switch, a(args) appends switches.
package org.chromium.base;

import java.util.ArrayList;
import java.util.List;

public class CommandLine {
    private static CommandLine sInstance;
    private final List<String> mSwitches = new ArrayList<String>();

    public static void init(String[] args) {
        sInstance = new CommandLine();
        if (args != null) {
            sInstance.a(args);
        }
    }

    public static boolean b() {
        return sInstance != null;
    }

    public static CommandLine c() {
        return sInstance;
    }

    public boolean a(String name) {
        return mSwitches.contains(name);
    }

    public void a(String[] args) {
        for (String arg : args) {
            // Undashed args become switches here; Chromium keeps them as plain arguments.
            String name = arg.replaceFirst("^-+", "");
            int value = name.indexOf('=');
            mSwitches.add(value < 0 ? name : name.substring(0, value));
        }
    }
}
