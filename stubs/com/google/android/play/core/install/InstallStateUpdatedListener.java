// Stand-in for Play Core's InstallStateUpdatedListener (not the real SDK).
package com.google.android.play.core.install;

@FunctionalInterface
public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
