// Stand-in for a Firebase Performance trace: notes when it was started.
package com.google.firebase.perf.metrics;

public class Trace {
    private final String name;
    private long startMillis;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startMillis = System.currentTimeMillis();
    }
}
