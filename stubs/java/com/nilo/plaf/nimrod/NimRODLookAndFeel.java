/*
 * Stand-in for the NimROD look and feel, which no package registry serves: the JDK's Metal look
 * and feel under the name that Editor.main sets.
 */
package com.nilo.plaf.nimrod;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class NimRODLookAndFeel extends MetalLookAndFeel {
	private static final long serialVersionUID = 1L;
}
