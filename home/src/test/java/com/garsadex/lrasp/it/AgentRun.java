package com.garsadex.lrasp.it;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

/**
 * Test helper: a host JVM started with the built agent (-javaagent on the built home), and the
 * controller stand-in (stubs/controller) run against the agent's two ZeroMQ ports.
 */
public class AgentRun {

    public static final File HOME = new File(System.getProperty("lrasp.home", "target/lrasp"));
    public static final File PARTS = new File(System.getProperty("lrasp.parts", ".."));
    public static final String JAVA = System.getProperty("java.home") + "/bin/java";
    private static final Set<Integer> PORTS = new HashSet<Integer>();

    public final File home;
    public final String namespace;
    public final int recvPort = freePort();
    public final int sendPort = freePort();
    public final Process process;
    public final File output;

    /**
     * @param options agent options after namespace and the zmq ports, e.g. "sign_check=false;"
     * @param command the host's command line after the java executable, e.g. "-jar", "x.jar", "8080"
     */
    public AgentRun(File home, String namespace, String options, String... command) throws IOException {
        this.home = home;
        this.namespace = namespace;
        this.output = File.createTempFile("host-" + namespace, ".out", new File("target"));
        final List<String> cmd = new ArrayList<String>();
        cmd.add(JAVA);
        cmd.add("-javaagent:" + new File(home, "lib/lrasp-agent.jar").getAbsolutePath() + "=namespace=" + namespace
                + ";zmq.recv=" + recvPort + ";zmq.send=" + sendPort + ";" + options);
        cmd.addAll(Arrays.asList(command));
        process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(output).start();
    }

    public static File hostJar(String host) {
        return new File(PARTS, "hosts/" + host + "/target/host-" + host + ".jar");
    }

    public File log() {
        return new File(home, "logs/lrasp-" + namespace + ".log");
    }

    public static String read(File file) throws IOException {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * Waits up to the given seconds for the text in the agent's log; returns whether it came.
     */
    public boolean waitLog(String text, int seconds) throws Exception {
        return waitFor(log(), text, seconds);
    }

    public boolean waitOutput(String text, int seconds) throws Exception {
        return waitFor(output, text, seconds);
    }

    private static boolean waitFor(File file, String text, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            if (read(file).contains(text)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    public long pid() {
        return process.pid();
    }

    /**
     * Runs the controller stand-in with the given arguments and a task id of its own; returns the
     * [task] reply with that id, told apart from replies the agent queued for earlier runs.
     */
    public String task(String... args) throws Exception {
        final String taskId = "t" + System.nanoTime();
        final List<String> cmd = new ArrayList<String>(Arrays.asList("--task-id", taskId, "--until-reply",
                "--seconds", "20"));
        cmd.addAll(Arrays.asList(args));
        for (String line : controller(cmd.toArray(new String[0]))) {
            if (line.startsWith("[task]") && line.contains("\"task_id\":\"" + taskId + "\"")) {
                return line;
            }
        }
        return null;
    }

    /**
     * Runs the controller stand-in on this agent's ports and returns what it printed on stdout.
     */
    public List<String> controller(String... args) throws Exception {
        final List<String> cmd = new ArrayList<String>(Arrays.asList(JAVA, "-jar",
                new File(PARTS, "stubs/controller/target/lrasp-controller.jar").getAbsolutePath(),
                "--recv", String.valueOf(recvPort), "--send", String.valueOf(sendPort)));
        cmd.addAll(Arrays.asList(args));
        final Process controller = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        final byte[] out = readAll(controller.getInputStream());
        controller.waitFor(60, TimeUnit.SECONDS);
        return Arrays.asList(new String(out, StandardCharsets.UTF_8).split("\n"));
    }

    /**
     * The [data] lines among the given ones that contain the text.
     */
    public static List<String> reports(List<String> lines, String text) {
        final List<String> reports = new ArrayList<String>();
        for (String line : lines) {
            if (line.startsWith("[data]") && line.contains(text)) {
                reports.add(line);
            }
        }
        return reports;
    }

    /**
     * The one [data] line that contains the text.
     */
    public static String report(List<String> lines, String text) {
        final List<String> found = reports(lines, text);
        assertEquals(text + " in " + lines, 1, found.size());
        return found.get(0);
    }

    public void stop() throws InterruptedException {
        process.destroy();
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    /**
     * One HTTP exchange: returns "status\nheaders\n\nbody".
     */
    public static String http(String method, String url, String contentType, String body) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(20000);
        if (null != body) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            final OutputStream os = connection.getOutputStream();
            os.write(body.getBytes(StandardCharsets.UTF_8));
            os.close();
        }
        final int status = connection.getResponseCode();
        final InputStream is = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        final StringBuilder sb = new StringBuilder().append(status).append('\n');
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (null != header.getKey()) {
                sb.append(header.getKey()).append(": ").append(header.getValue()).append('\n');
            }
        }
        sb.append('\n');
        if (null != is) {
            sb.append(new String(readAll(is), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream is) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) >= 0) {
            bos.write(buf, 0, n);
        }
        is.close();
        return bos.toByteArray();
    }

    /**
     * A port free now and not handed out before in this JVM, so no two runs of a test class share one.
     */
    public static synchronized int freePort() {
        try {
            while (true) {
                final ServerSocket socket = new ServerSocket(0);
                try {
                    if (PORTS.add(socket.getLocalPort())) {
                        return socket.getLocalPort();
                    }
                } finally {
                    socket.close();
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A copy of the built home under target/, for runs that change it.
     */
    public static File copyHome() throws IOException {
        final File copy = Files.createTempDirectory(new File("target").toPath(), "lrasp home").toFile();
        for (String dir : new String[]{"lib", "cfg", "module", "lrasp-module", "optional-module", "provider"}) {
            copyDir(new File(HOME, dir), new File(copy, dir));
        }
        return copy;
    }

    private static void copyDir(File from, File to) throws IOException {
        to.mkdirs();
        final File[] files = from.listFiles();
        if (null == files) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                copyDir(file, new File(to, file.getName()));
            } else {
                Files.copy(file.toPath(), new File(to, file.getName()).toPath());
            }
        }
    }

    /**
     * Compiles the test module src/test/module/.../it/module/&lt;name&gt;.java against the core jar
     * and writes it as a module jar.
     */
    public static void jarTestModule(String name, File jar) throws IOException {
        final File classes = Files.createTempDirectory(new File("target").toPath(), "module").toFile();
        final String pkg = "com/garsadex/lrasp/it/module/";
        if (0 != ToolProvider.getSystemJavaCompiler().run(null, null, null, "-source", "8", "-target", "8",
                "-Xlint:-options", "-d", classes.getPath(), "-cp", new File(HOME, "lib/core/lrasp-core.jar").getPath(),
                "src/test/module/" + pkg + name + ".java")) {
            throw new IOException("failed to compile " + name);
        }
        final JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        try {
            out.putNextEntry(new JarEntry("META-INF/services/com.garsadex.lrasp.api.Module"));
            out.write(("com.garsadex.lrasp.it.module." + name + "\n").getBytes(StandardCharsets.UTF_8));
            for (File file : new File(classes, pkg).listFiles()) {
                out.putNextEntry(new JarEntry(pkg + file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
            }
        } finally {
            out.close();
        }
    }

    /**
     * Runs the controller stand-in for the given seconds in the background (its printed lines are the task's result);
     * returns once the agent has joined it.
     */
    public FutureTask<List<String>> listen(final int seconds) throws InterruptedException {
        final FutureTask<List<String>> lines = new FutureTask<List<String>>(new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                return controller("--seconds", String.valueOf(seconds));
            }
        });
        new Thread(lines).start();
        Thread.sleep(3000);
        return lines;
    }
}
