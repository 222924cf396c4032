package com.obrora.app;

import javax.microedition.midlet.MIDlet;

/**
 * What the controller needs from the MIDlet that hosts it.
 */
public interface MidletHost {

    MIDlet getMIDlet();

    /** An application property from the JAD or manifest, e.g. "MIDlet-Version". */
    String getProperty(String name);

    void exit();
}
