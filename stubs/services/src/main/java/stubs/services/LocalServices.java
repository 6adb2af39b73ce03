/*
 * Stand-in: starts on this machine (loopback) the network services the programs talk to and that can't be had here.
 * Host names resolve to 127.0.0.1 through stubs/hosts (-Djdk.net.hosts.file). See README.md, "Stand-ins".
 */
package stubs.services;

public final class LocalServices {

    private LocalServices() {
    }

    private static boolean started;

    /** Starts every local service, once per JVM (later calls do nothing); they run until the JVM ends. */
    public static synchronized void startAll() throws Exception {
        if (started) {
            return;
        }
        started = true;
        DocumentService.start();
        TimeStampAndCrlService.start();
        FileServer.start();
        VersionAndStatisticsService.start();
        NtpService.start();
    }

    public static void main(String[] args) throws Exception {
        startAll();
        System.out.println("Local services started.");
        Thread.currentThread().join();
    }
}
