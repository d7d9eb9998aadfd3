/*
 * Stand-in for the Windows look and feel, which the JDK has only on Windows: the Metal look and
 * feel under the Windows name, so the Windows path of the signer can set it here.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class WindowsLookAndFeel extends MetalLookAndFeel {

    public String getName() {
        return "Windows";
    }
}
