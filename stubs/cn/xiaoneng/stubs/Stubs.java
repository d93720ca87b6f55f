package cn.xiaoneng.stubs;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Paths;

/**
 * Starts the stand-in servers together: the IM stub (MQTT broker and conversation service) and the
 * HTTP stub that points the SDK at itself and at that broker. main() runs them until stopped.
 */
public class Stubs {

    public final ImStub im;
    public final HttpStub http;

    private Stubs(ImStub im, HttpStub http) {
        this.im = im;
        this.http = http;
    }

    /** Starts both stubs on the given ports (0 = any free port). */
    public static Stubs start(int httpPort, int mqttPort) throws Exception {
        ImStub im = new ImStub(mqttPort == 0 ? freePort() : mqttPort);
        im.start();
        HttpStub http = new HttpStub(httpPort, Paths.get("stubs", "stub-data.json"), im);
        http.start();
        return new Stubs(im, http);
    }

    public void stop() {
        http.stop();
        im.stop();
    }

    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int mqttPort = args.length > 1 ? Integer.parseInt(args[1]) : 1883;
        Stubs stubs = start(httpPort, mqttPort);
        System.out.println("HTTP stub: " + stubs.http.baseUrl() + " (GlobalConfig.serverHeader)");
        System.out.println("IM stub:   " + stubs.im.brokerUrl());
        Thread.currentThread().join();
    }
}
