/*
 * Stand-in for the Wikitude start-up configuration (the AR engine is not served here): the licence
 * key, the features and the camera the ARchitect view starts with, which the stand-in view does not
 * need.
 */
package com.wikitude.architect;

public class StartupConfiguration {

    public enum CameraPosition {
        DEFAULT
    }

    public StartupConfiguration(String licenseKey, int features, CameraPosition cameraPosition) {
    }
}
