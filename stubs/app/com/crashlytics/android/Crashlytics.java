// Stand-in for Crashlytics (com.crashlytics.android, Fabric), which can't be had here: no registry
// serves it and its reporting host is out of reach. The crash-reporting kit handed to Fabric.with;
// it sends nothing.
package com.crashlytics.android;

public class Crashlytics {
}
