// Stand-in for the game API: collects problems met while reading or writing data.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
        @Override public ProblemReporter forChild(String name) { return this; }

        @Override public void report(String message) {}
    };

    ProblemReporter forChild(String name);

    void report(String message);
}
