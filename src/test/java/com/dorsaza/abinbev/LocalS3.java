package com.dorsaza.abinbev;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The S3 server that AWSUtilities downloads from: the served org.gaul:s3proxy (its jar-with-dependencies,
 * copied by the build to the path in -Ds3proxy.jar) in its own process on 127.0.0.1, serving a folder
 * (one subfolder a bucket, its files the objects) to the credentials ACCESS_KEY / SECRET_KEY. It points
 * AWSUtilities and the offers' DowloadFileTask at itself through the system property aws.s3.endpoint, and gives
 * its credentials as the AWS SDK's default ones (aws.accessKeyId, aws.secretKey).
 */
public final class LocalS3 implements AutoCloseable {
    public static final String ACCESS_KEY = "local-access-key", SECRET_KEY = "local-secret-key";
    private final Process process;

    public LocalS3(Path folder) throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = free.getLocalPort(); }
        String endpoint = "http://127.0.0.1:" + port;
        Path jar = Paths.get(System.getProperty("s3proxy.jar"));
        Path props = Files.createTempFile("s3proxy", ".properties");
        Files.write(props, String.join("\n", "s3proxy.endpoint=" + endpoint, "s3proxy.authorization=aws-v2-or-v4",
            "s3proxy.identity=" + ACCESS_KEY, "s3proxy.credential=" + SECRET_KEY, "jclouds.provider=filesystem",
            "jclouds.filesystem.basedir=" + folder.toAbsolutePath()).getBytes(StandardCharsets.UTF_8));
        process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-jar", jar.toString(), "--properties", props.toString())
            .redirectErrorStream(true).redirectOutput(Redirect.appendTo(jar.resolveSibling("s3proxy.log").toFile())).start();
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) { break; } catch (IOException notYet) {
                if (!process.isAlive() || System.currentTimeMillis() > end) throw new IllegalStateException("s3proxy did not start: see " + jar.resolveSibling("s3proxy.log"));
                Thread.sleep(100);
            }
        }
        System.setProperty("aws.s3.endpoint", endpoint);
        System.setProperty("aws.accessKeyId", ACCESS_KEY);      // the AWS SDK's default credentials
        System.setProperty("aws.secretKey", SECRET_KEY);
    }

    @Override public void close() throws InterruptedException {
        System.clearProperty("aws.s3.endpoint");
        System.clearProperty("aws.accessKeyId");
        System.clearProperty("aws.secretKey");
        process.destroy();
        process.waitFor();
    }
}
