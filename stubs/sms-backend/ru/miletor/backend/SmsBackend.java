/*
 * Stand-in for the SMS backend at apiBase, the server that LumiSmsForegroundService polls. It keeps
 * one device token and a queue of items: GET .../poll with another bearer answers 401, else 200
 * {"items":[...]} with each queued item handed out once (waiting up to 10 s for one to arrive);
 * POST .../status records {id, ok, error} and answers 204, or 404 for an id it never queued.
 *
 * By itself: java stubs/sms-backend/ru/miletor/backend/SmsBackend.java PORT DEVICE_TOKEN
 * then each line on standard input is queued as an item, {"id":"1","phone":"+79990001122","body":"…"},
 * and each status received is printed.
 */
package ru.miletor.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SmsBackend implements AutoCloseable {

    private static final String PREFIX = "/api/v1/integrations/sms/app/";
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final long POLL_WAIT_MS = 10_000;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String deviceToken;
    private final Deque<String> queue = new ArrayDeque<>();
    private final Set<String> queuedIds = new HashSet<>();
    private final List<String> statuses = new ArrayList<>();
    private int polls;
    private int failingPolls;
    private boolean closed;

    public SmsBackend(int port, String deviceToken) throws IOException {
        this.deviceToken = deviceToken;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext(PREFIX + "poll", this::poll);
        server.createContext(PREFIX + "status", this::status);
        server.start();
    }

    /** Base URL to give the app as apiBase. */
    public String apiBase() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Queues one item, a JSON object. */
    public synchronized void enqueue(String item) {
        queue.add(item);
        Matcher id = ID.matcher(item);
        if (id.find()) queuedIds.add(id.group(1));
        notifyAll();
    }

    /** The next n polls answer 500. */
    public synchronized void failPolls(int n) {
        failingPolls = n;
    }

    public synchronized int polls() {
        return polls;
    }

    /** Waits up to timeoutMs for the count-th status body (1-based) and returns it, or null. */
    public synchronized String awaitStatus(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (statuses.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return statuses.size() >= count ? statuses.get(count - 1) : null;
    }

    public synchronized int statusCount() {
        return statuses.size();
    }

    private boolean authorized(HttpExchange ex) {
        return ("Bearer " + deviceToken).equals(ex.getRequestHeaders().getFirst("Authorization"));
    }

    private void poll(HttpExchange ex) throws IOException {
        String answer = null;
        int code;
        synchronized (this) {
            polls++;
            if (!authorized(ex)) {
                code = 401;
            } else if (failingPolls > 0) {
                failingPolls--;
                code = 500;
            } else {
                long end = System.currentTimeMillis() + POLL_WAIT_MS;
                while (queue.isEmpty() && !closed && System.currentTimeMillis() < end) {
                    try {
                        wait(Math.max(1, end - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                answer = "{\"items\":[" + String.join(",", queue) + "]}";
                queue.clear();
                code = 200;
            }
        }
        send(ex, code, answer);
    }

    private void status(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code;
        synchronized (this) {
            Matcher id = ID.matcher(body);
            if (!authorized(ex)) {
                code = 401;
            } else if (!id.find() || !queuedIds.contains(id.group(1))) {
                code = 404;
            } else {
                statuses.add(body);
                notifyAll();
                code = 204;
            }
        }
        send(ex, code, null);
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        if (json == null) {
            ex.sendResponseHeaders(code, -1);
        } else {
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, bytes.length);
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }

    @Override
    public void close() {
        synchronized (this) {
            closed = true;
            notifyAll();
        }
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: SmsBackend PORT DEVICE_TOKEN");
            System.exit(2);
        }
        SmsBackend backend = new SmsBackend(Integer.parseInt(args[0]), args[1]);
        System.out.println("SMS backend at " + backend.apiBase() + "; items from standard input, one JSON object a line");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Thread printer = new Thread(() -> {
            try {
                for (int n = 1; ; n++) {
                    String status;
                    while ((status = backend.awaitStatus(n, 60_000)) == null) { }
                    System.out.println("status " + status);
                }
            } catch (InterruptedException ignored) {
            }
        });
        printer.setDaemon(true);
        printer.start();
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) backend.enqueue(line.trim());
        }
        Thread.currentThread().join();
    }
}
