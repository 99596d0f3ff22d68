/*
 * Thread factory that wraps each task in a new, unstarted thread carrying one fixed name.
 */
package com.renleto.util;

import java.util.concurrent.ThreadFactory;

final class CertificateSource implements ThreadFactory {
  public final Thread newThread(Runnable r) {
    final Thread thread = new Thread(r, "Background Task Thread - Idle");
    return thread;
  }
}
