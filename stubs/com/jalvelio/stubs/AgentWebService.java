// Stand-in for the backup agent's local web service, which can't be had here. It answers the calls
// that PrepAccount makes (/info, /defaults, /account/create, /tasks/{id}/status, /tasks/{id}/result)
// from its own state and the settings file it is given (see stubs/agent.properties). Not in PrepAccount.jar.
// Start: java -cp target/PrepAccount.jar:target/test-classes com.jalvelio.stubs.AgentWebService <config dir> <settings file>
package com.jalvelio.stubs;

import com.jalvelio.common.databind.ObjectMapperFactory;
import com.jalvelio.dto.account.DefaultsDto;
import com.jalvelio.dto.proxy.ProxyTransferModel;
import com.jalvelio.dto.tasks.CreateAccountSuccess;
import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;
import com.jalvelio.dto.tasks.TaskStatusType;
import com.jalvelio.dto.web.ConnectAccountRequest;
import com.jalvelio.shared.web.WebServerAddress;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AgentWebService {
    private static final long TASK_DURATION_MS = 1500;
    private static final int UNKNOWN_ISSUE = -6;
    private static final int UNKNOWN_GROUP = 21;
    private static final int WRONG_CREATE_KEY = 22;
    private static final int ACCOUNT_NAME_TAKEN = 23;
    private static final Pattern TASK_CALL = Pattern.compile("GET /tasks/([^/]+)/(status|result)");

    private final ObjectMapper mapper = new ObjectMapperFactory().createMapper();
    private final Properties settings = new Properties();
    private final Map<String, CompletableFuture<TaskResult>> tasks = new ConcurrentHashMap<>();
    // accounts created, by group and account name
    public final Map<String, ConnectAccountRequest> accounts = new ConcurrentHashMap<>();

    public AgentWebService(Path settingsFile) throws IOException {
        try (Reader r = Files.newBufferedReader(settingsFile)) {
            settings.load(r);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = new AgentWebService(Paths.get(args[1])).start(Paths.get(args[0]));
        System.out.println("Backup agent web service stand-in at " + server.getAddress() + ", written to webserver.json");
    }

    // listens on a free loopback port and writes its address to webserver.json in the config folder
    public HttpServer start(Path configDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        WebServerAddress address = new WebServerAddress();
        address.setHost(server.getAddress().getHostString());
        address.setPort(server.getAddress().getPort());
        mapper.writeValue(configDir.resolve("webserver.json").toFile(), address);
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        Matcher taskCall = TASK_CALL.matcher(call);
        if (call.equals("GET /info")) {
            answer(exchange, 200, "Backup agent web service stand-in");
        } else if (call.equals("GET /defaults")) {
            DefaultsDto defaults = new DefaultsDto();
            defaults.setAccountServer(settings.getProperty("defaults.accountServer"));
            defaults.setAccountGroupName(settings.getProperty("defaults.accountGroupName"));
            defaults.setAccountGroupKey(settings.getProperty("defaults.accountGroupKey"));
            defaults.setDefaultAccountName(settings.getProperty("defaults.defaultAccountName"));
            answer(exchange, 200, defaults);
        } else if (call.equals("POST /account/create")) {
            ConnectAccountRequest request = mapper.readValue(exchange.getRequestBody(), ConnectAccountRequest.class);
            String taskId = UUID.randomUUID().toString();
            tasks.put(taskId, CompletableFuture.supplyAsync(() -> createAccount(request),
                    CompletableFuture.delayedExecutor(TASK_DURATION_MS, TimeUnit.MILLISECONDS)));
            answer(exchange, 201, taskId);
        } else if (taskCall.matches() && tasks.containsKey(taskCall.group(1))) {
            CompletableFuture<TaskResult> task = tasks.get(taskCall.group(1));
            if (taskCall.group(2).equals("status")) {
                TaskStatus status = new TaskStatus();
                status.setType(task.isDone() ? TaskStatusType.COMPLETED : TaskStatusType.RUNNING);
                answer(exchange, 200, status);
            } else {
                answer(exchange, 200, task.join());
            }
        } else {
            answer(exchange, 404, "Not found: " + call);
        }
    }

    private TaskResult createAccount(ConnectAccountRequest request) {
        String server = request.getServerName() + ":" + request.getServerPort();
        String group = request.getGroupName();
        String createKey = settings.getProperty("group." + group);
        TaskResult result = new TaskResult();
        if (!server.equals(settings.getProperty("storage.platform"))) {
            result.setError(error("Storage platform " + server + " is not served by this agent", UNKNOWN_ISSUE));
        } else if (createKey == null) {
            result.setError(error("Group " + group + " does not exist", UNKNOWN_GROUP));
        } else if (!createKey.equals(request.getGroupCreateKey())) {
            result.setError(error("Wrong create key for group " + group, WRONG_CREATE_KEY));
        } else if (accounts.putIfAbsent(group + "/" + request.getAccountName(), request) != null) {
            result.setError(error("Account " + request.getAccountName() + " already exists in group " + group, ACCOUNT_NAME_TAKEN));
        } else {
            CreateAccountSuccess success = new CreateAccountSuccess();
            success.setAccountGuid(UUID.randomUUID().toString());
            ProxyTransferModel proxy = request.getProxy();
            System.out.println("Account " + request.getAccountName() + " created in group " + group + ", GUID " + success.getAccountGuid()
                    + ", proxy " + (proxy == null ? "none" : proxy.getHost() + ":" + proxy.getPort()));
            result.setSuccess(success);
        }
        return result;
    }

    private static TaskErrorResult error(String message, int exitCode) {
        TaskErrorResult error = new TaskErrorResult();
        error.setMessage(message);
        error.setExitCode(exitCode);
        return error;
    }

    // a String goes as plain text, anything else as JSON
    private void answer(HttpExchange exchange, int status, Object body) throws IOException {
        boolean text = body instanceof String;
        byte[] bytes = text ? ((String) body).getBytes(StandardCharsets.UTF_8) : mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", text ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
