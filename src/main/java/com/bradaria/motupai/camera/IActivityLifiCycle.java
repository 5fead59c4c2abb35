/*
 * Start and stop hooks that forward an activity's lifecycle.
 */
package com.bradaria.motupai.camera;

public interface IActivityLifiCycle {

    void onStart();

    void onStop();
}
