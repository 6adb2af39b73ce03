/*
 * Stand-in: starts on this machine (loopback) the network services the programs talk to and that can't be had here.
 * Host names resolve to 127.0.0.1 through stubs/hosts (-Djdk.net.hosts.file). See README.md, "Stand-ins".
 */
package stubs.services;

public final class LocalServices {

    private LocalServices() {
    }

    /** Starts every local service; they run until the JVM ends. */
    public static void startAll() throws Exception {
        DocumentService.start();
        FileServer.start();
    }

    public static void main(String[] args) throws Exception {
        startAll();
        System.out.println("Local services started.");
        Thread.currentThread().join();
    }
}
