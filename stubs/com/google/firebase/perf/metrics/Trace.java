// Stand-in for a Firebase Performance trace: there is no performance server to report to.
package com.google.firebase.perf.metrics;

public class Trace {
    public void start() {
    }

    public void stop() {
    }
}
