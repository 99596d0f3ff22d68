package com.xk72.charles.gui.lib;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.lang.reflect.Field;
import java.net.URL;

/**
 * Loads image resources, preferring the "@2x" variant of a resource on HiDPI displays.
 */
public class HiDpiImages {
  /**
   * This is null until the first check and then holds the result, so detection runs only once.
   */
  private static Boolean hiDpiCache;

  private static boolean isHiDpi() {
    if (hiDpiCache != null) {
      return hiDpiCache;
    }

    // The reflection check runs first and the probe image second, and either one succeeding counts
    // as HiDPI.
    if (hasScaleProperty()) {
      hiDpiCache = true;
      return true;
    }

    if (probeScaleSupport()) {
      hiDpiCache = true;
      return true;
    }

    hiDpiCache = false;
    return false;
  }

  /**
   * Try to detect the scale factor via reflection on the "scale" field of the default
   * screen device implementation.
   */
  private static boolean hasScaleProperty() {
    try {
      GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
      GraphicsConfiguration configuration = environment.getDefaultScreenDevice().getDefaultConfiguration();
      GraphicsDevice device = configuration.getDevice();
      // The field is not public and may not exist on every implementation
      Field f = device.getClass().getDeclaredField("scale");
      if (f == null) {
        return false;
      }

      // Access has to be forced because the field is not public; a missing field or denied access
      // ends in the catch and gives false.
      f.setAccessible(true);
      Object o = f.get(device);
      if (!(o instanceof Integer)) {
        return false;
      }
      // Scale of 2 (our litmus) for double
      return ((Integer)o) == 2 ? true : false;
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * Probe scale support with a scaled probe image, which sets the flag when scaling is supported.
   */
  private static boolean probeScaleSupport() {
    try {
      boolean[] scaleSupported = new boolean[1];
      // The probe reports through the one-element array, which stays false unless the probe sets
      // it; any throw counts as no support.
      new HiDpiProbeImage(1, 1, 2, scaleSupported);
      return scaleSupported[0] ? true : false;
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * Get the "@2x" version of a resource name
   */
  private static String toHiDpiName(String name) {
    int slashIdx = name.lastIndexOf('/');
    int dotIdx = name.lastIndexOf(".");
    if (dotIdx != -1 && dotIdx > slashIdx) {
      name = name.substring(0, dotIdx) + "@2x" + name.substring(dotIdx);
    } else {
      name += "@2x";
    }
    return name;
  }

  /**
   * Load the HiDPI resource, or on fail, load regular x1 scale
   */
  public static Image loadImage(String name0) {
    boolean trySpecial = isHiDpi();
    if (trySpecial) {
      String name = name0;
      int slashIdx = name.lastIndexOf('/');
      int dotIdx = name.lastIndexOf(".");
      if (dotIdx != -1 && dotIdx > slashIdx) {
        name = name.substring(0, dotIdx) + "@2x" + name.substring(dotIdx);
      } else {
        name += "@2x";
      }
      // When no "@2x" resource exists, loading falls through to the regular resource name.
      URL url = HiDpiImages.class.getResource(name);
      if (url != null) {
        return Toolkit.getDefaultToolkit().getImage(url);
      }
    }
    URL url = HiDpiImages.class.getResource(name0);
    return Toolkit.getDefaultToolkit().getImage(url);
  }

}
