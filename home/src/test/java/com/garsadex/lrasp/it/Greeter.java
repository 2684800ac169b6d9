package com.garsadex.lrasp.it;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The application of the agent runs: greets each name read from stdin and prints "= result" or
 * "! message of the exception". The static helpers below are the tests' side of it.
 */
public class Greeter {

    public static String greet(String name) {
        if ("bad".equals(name)) {
            throw new IllegalArgumentException("bad name");
        }
        return "hello " + name;
    }

    public static void main(String[] args) throws IOException {
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String name; null != (name = in.readLine()); ) {
            try {
                System.out.println("= " + greet(name));
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
        }
    }

    /**
     * The greeter started with the agent on the home.
     */
    static AgentRun start(File home, String namespace, String options) throws IOException {
        return new AgentRun(home, namespace, options, "-cp",
                Greeter.class.getProtectionDomain().getCodeSource().getLocation().getPath(), Greeter.class.getName());
    }

    /**
     * Sends the names to the run's greeter; returns the lines they brought: module events and outcomes.
     */
    static List<String> send(AgentRun run, String... names) throws Exception {
        final int from = lines(run).size();
        final OutputStream os = run.process.getOutputStream();
        for (String name : names) {
            os.write((name + "\n").getBytes(StandardCharsets.UTF_8));
        }
        os.flush();
        for (int i = 0; i < 200; i++) {
            final List<String> lines = lines(run);
            final List<String> sent = lines.subList(from, lines.size());
            int outcomes = 0;
            for (String line : sent) {
                outcomes += line.matches("[=!] .*") ? 1 : 0;
            }
            if (outcomes == names.length) {
                return sent;
            }
            Thread.sleep(100);
        }
        fail(AgentRun.read(run.output));
        return null;
    }

    private static List<String> lines(AgentRun run) throws IOException {
        final List<String> lines = new ArrayList<String>();
        for (String line : AgentRun.read(run.output).split("\n")) {
            if (line.matches("(before|return|throws|=|!)( .*)?")) {
                lines.add(line);
            }
        }
        return lines;
    }
}
