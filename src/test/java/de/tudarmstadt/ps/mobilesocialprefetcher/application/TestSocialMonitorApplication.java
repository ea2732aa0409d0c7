package de.tudarmstadt.ps.mobilesocialprefetcher.application;

import java.io.IOException;

import standin.StandInServer;

/**
 * Robolectric creates this in place of SocialMonitorApplication in every test. It starts the
 * stand-in server and points the address settings at it before any class reads them: Constants,
 * Configuration and the library's link resolver read theirs once, when they are loaded.
 */
public class TestSocialMonitorApplication extends SocialMonitorApplication {

  @Override public void onCreate() {
    try {
      StandInServer.shared();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    super.onCreate();
  }
}
