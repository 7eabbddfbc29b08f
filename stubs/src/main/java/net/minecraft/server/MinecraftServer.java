// Stand-in for the game: the server, ticking 20 times a second until halted.
package net.minecraft.server;

public class MinecraftServer {
    private volatile boolean running = true;
    private int tickCount;

    public int getTickCount() { return tickCount; }

    public boolean isRunning() { return running; }

    public void halt(boolean waitForShutdown) { running = false; }

    /** One game tick. */
    public void tickServer() { tickCount++; }

    /** Ticks at 20 per second until halted. */
    public void runServer() {
        long next = System.nanoTime();
        while (running) {
            tickServer();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    running = false;
                }
            }
        }
    }

    /** Runs one console line on the server thread's behalf. */
    public synchronized void handleConsoleInput(String line) {
        if (line.equals("stop")) {
            halt(false);
        } else if (!line.isBlank()) {
            System.out.println("Unknown command: " + line);
        }
    }
}
