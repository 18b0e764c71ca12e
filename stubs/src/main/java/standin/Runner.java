// Stand-in for the Paper server's launcher: starts the stand-in server with a plug-in and runs console lines.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Runner {
    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java -jar paper-standin-1.0.0-server.jar <plug-in jar> [server folder] [web stand-in port]");
            System.exit(2);
        }
        if (args.length > 2) {
            StandInWeb web = StandInWeb.start(Integer.parseInt(args[2]));
            System.out.println("[web] AI and skin stand-in on http://127.0.0.1:" + web.port());
        }
        URLClassLoader loader = new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, Runner.class.getClassLoader());
        StandInServer server = new StandInServer(new File(args.length > 1 ? args[1] : "server"), System.out);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // End of input stops the server below.
            }
            lines.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        server.enableStandIns(true);
        server.loadPlugin(loader, loader.findResource("plugin.yml"));
        loop(server, lines, false);
        System.exit(0);
    }

    /**
     * Runs a whole console script in this process, as tests do: the plug-in comes from the class path,
     * and when fast, ticks run as soon as the async work of the last one is done. Returns everything
     * the server printed.
     */
    public static String run(File folder, boolean fast, boolean packetEvents, List<String> script) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StandInServer server = new StandInServer(folder, new PrintStream(bytes, true, StandardCharsets.UTF_8));
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        server.enableStandIns(packetEvents);
        server.loadPlugin(loader, loader.getResource("plugin.yml"));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>(script);
        lines.add("stop");
        loop(server, lines, fast);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private static void loop(StandInServer server, BlockingQueue<String> lines, boolean fast) throws InterruptedException {
        long resumeTick = 0;
        while (true) {
            long started = System.nanoTime();
            while (server.scheduler.currentTick() >= resumeTick) {
                String line = lines.poll();
                if (line == null) {
                    break;
                }
                // Only leading blanks go: a tab line's trailing space asks for the next argument.
                line = line.stripLeading();
                if (line.isBlank()) {
                    continue;
                }
                if (line.trim().equals("stop")) {
                    server.stop();
                    return;
                }
                if (line.startsWith("wait ")) {
                    resumeTick = server.scheduler.currentTick() + Math.round(Double.parseDouble(line.substring(5).trim()) * 20);
                    continue;
                }
                try {
                    handle(server, line);
                } catch (RuntimeException ex) {
                    server.print("[console] " + ex.getMessage());
                }
            }
            server.scheduler.tick();
            // Fast mode skips the 50 ms pacing and starts the next tick once async work settles;
            // Paper paces ticks toward 20 per second.
            if (fast) {
                server.scheduler.awaitAsyncIdle();
            } else {
                long left = TimeUnit.MILLISECONDS.toNanos(50) - (System.nanoTime() - started);
                if (left > 0) {
                    TimeUnit.NANOSECONDS.sleep(left);
                }
            }
        }
    }

    private static void handle(StandInServer server, String line) {
        String[] words = line.split(" ", 3);
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        switch (words[0]) {
            case "join" -> server.join(words[1]);
            case "chat" -> server.chat(words[1], words[2]);
            case "cmd" -> server.playerCommand(words[1], words[2]);
            case "tab" -> server.tabComplete(words[1], words.length > 2 ? words[2] : "");
            case "click" -> {
                String[] click = line.split(" +");
                server.click(click[1], Integer.parseInt(click[2]), click.length > 3 ? click[3] : "left");
            }
            case "ping" -> server.ping();
            case "tablist" -> server.tablist(words[1]);
            case "papi" -> server.papi(rest);
            default -> server.consoleCommand(line);
        }
    }
}
