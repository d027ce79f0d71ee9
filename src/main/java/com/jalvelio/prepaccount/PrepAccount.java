/*
 * Command-line entry point that creates an account through the local web service. main exits early
 * for help or when CreateAccount is not yes, then finds the web service from a persisted address
 * file in the configured directory, retrying with back-off, and fills missing arguments from
 * server defaults or generated values. createAccount then submits the request and polls the
 * resulting task until it completes or an hour passes. Failures become ExitCodeException, which
 * main turns into the process exit code; the steps must run in this order because later ones read
 * webServerAddress and the filled-in arguments.
 */
package com.jalvelio.prepaccount;

import com.jalvelio.common.PropertiesStringResource;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.databind.ObjectMapperFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.account.DefaultsDto;
import com.jalvelio.dto.proxy.ProxyTransferModel;
import com.jalvelio.dto.tasks.CreateAccountSuccess;
import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;
import com.jalvelio.dto.tasks.TaskStatusType;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.shared.web.WebServerAddress;
import com.jalvelio.shared.web.WebServerAddressPersistence;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.retry.RetryContext;
import org.springframework.retry.backoff.ExponentialBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public class PrepAccount {
    // defaults and settings for webservice on install
    private final RestTemplate restTemplate = new RestTemplate();
    private WebServerAddressPersistence webServerAddressPersistence;
    private PrepAccountArgs prepAccountArgs;
    /**
     * Null until main stores the result of getEndpoint; validateArgs and createAccount both need
     * it set first.
     */
    private WebServerAddress webServerAddress;

    // I18N stuff
    private static final StringResource strRes = new PropertiesStringResource();

    // logger
    private static final Logger log = new Logger();

    private static final int PROGRESS_SLEEP_MS = 1000;
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, measured from the start of polling.
     */
    private static final int ACCOUNT_CREATE_WAIT_TIMEOUT = 60 * 60 * 1000; // 60 min
    private static final String ENV_COMPUTER_NAME = "COMPUTERNAME";
    /**
     * Codes 120 to 125 are this tool's own; 120 and 121 replace the task exit codes -12 and -6 in
     * getExitCode, and other task codes pass through unchanged.
     */
    private static final int REMAP_CLIENT_SIDE_INTERRUPTED = 120;
    private static final int REMAP_CLIENT_SIDE_UNKNOWN_ISSUE = 121;
    private static final int INVALID_ARGUMENT = 122;
    private static final int REQUEST_FAILED = 123;
    private static final int REQUEST_TIMED_OUT = 124;
    private static final int CANNOT_ESTABLISH_CONTACT = 125;

    /**
     * Only records the arguments and where the address file lives; nothing is read until
     * findAndValidateEndpoint calls read().
     */
    private PrepAccount(Path configDir, PrepAccountArgs prepAccountArgs) {
        this.prepAccountArgs = prepAccountArgs;
        webServerAddressPersistence = new WebServerAddressPersistence(new ObjectMapper(),  FileService.INSTANCE, () -> configDir.resolve("webserver.json"));
    }

    public static void main(String[] args) {
        try {
            PrepAccountArgs prepAccountArgs = new PrepAccountArgs();
            // Help, shown for -help, -? or no options at all, ends the run by returning, without
            // calling System.exit.
            if (prepAccountArgs.parse(args) == PrepAccountArgs.SHOW_HELP) {
                return;
            }

            // An absent CreateAccount and any value other than yes, compared case-insensitively,
            // both count as a deliberate skip rather than an error.
            if (prepAccountArgs.getCreateAccount() == null || !"yes".equalsIgnoreCase(prepAccountArgs.getCreateAccount())) {
                log.log(strRes.getString("prepaccount.skip"));
                return;
            }

            Path configDir = getConfigDir();
            PrepAccount prepAccount = new PrepAccount(configDir, prepAccountArgs);
            try {
                // Any failure left after all retry attempts, whatever its type, maps to exit code
                // 125.
                prepAccount.setWebServerAddress(prepAccount.getEndpoint());
            } catch (Exception e) {
                log.log(strRes.getString("prepaccount.webservice.abort"));
                throw new ExitCodeException(CANNOT_ESTABLISH_CONTACT);
            }

            // validateArgs may already have filled some values from defaults, so this lists only
            // what is still missing afterwards.
            if (!prepAccount.validateArgs()) {
                StringBuilder sb = new StringBuilder();
                if (!prepAccountArgs.getStoragePlatform().isPresent()) {
                    sb.append("-").append(PrepAccountArgs.OPTION_STORAGE_PLATFORM).append(", ");
                }
                if (!prepAccountArgs.getAccountKey().isPresent()) {
                    sb.append("-").append(PrepAccountArgs.OPTION_ACCOUNT_KEY).append(", ");
                }
                if (!prepAccountArgs.getAccountName().isPresent()) {
                    sb.append("-").append(PrepAccountArgs.OPTION_ACCOUNT_NAME).append(", ");
                }
                if (!prepAccountArgs.getCreateKey().isPresent()) {
                    sb.append("-").append(PrepAccountArgs.OPTION_CREATE_KEY).append(", ");
                }
                if (!prepAccountArgs.getGroupName().isPresent()) {
                    sb.append("-").append(PrepAccountArgs.OPTION_GROUP);
                }
                // Drops the trailing separator: missing StoragePlatform and CreateKey build
                // "-StoragePlatform, -CreateKey, ", which becomes "-StoragePlatform, -CreateKey";
                // Group is appended last without a separator.
                if (sb.length() > 1 && sb.substring(sb.length() - 2).equals(", ")) {
                    sb.delete(sb.length() - 2, sb.length());
                }
                log.log(strRes.format("prepaccount.arguments.invalid", sb.toString()));
                throw new ExitCodeException(INVALID_ARGUMENT);
            }

            prepAccount.createAccount();
            log.log(strRes.getString("prepaccount.proceed"));
        } catch (ExitCodeException ex) {
            System.exit(ex.getExitCode());
        }
    }

    /**
     * Fills gaps in the arguments and reports whether the request can be built. Server defaults
     * are fetched only if storage platform, create key, account name or group is missing, and each
     * default fills only a value still absent, so command-line values take precedence. Returns
     * false if the defaults call fails.
     */
    private boolean validateArgs() {
        // account name, create key, group and storage platform should be added manually. this is
        // for non-system names. Or retrieved from the endpoint using defaults.
        if (!prepAccountArgs.getStoragePlatform().isPresent() || !prepAccountArgs.getCreateKey().isPresent()
                || !prepAccountArgs.getAccountName().isPresent() || !prepAccountArgs.getGroupName().isPresent()) {
            try {
                log.log(strRes.getString("prepaccount.arguments.retrieve.defaults"));
                DefaultsDto defaults = new DefaultsService(restTemplate, webServerAddress).getDefaults();

                if (!prepAccountArgs.getStoragePlatform().isPresent()) {
                    defaults.getAccountServer().ifPresent(s -> prepAccountArgs.setStoragePlatform(s));
                }

                if (!prepAccountArgs.getGroupName().isPresent()) {
                    defaults.getAccountGroupName().ifPresent(s -> prepAccountArgs.setGroupName(s));
                }

                if (!prepAccountArgs.getCreateKey().isPresent()) {
                    defaults.getAccountGroupKey().ifPresent(s -> prepAccountArgs.setCreateKey(s));
                }

                if (!prepAccountArgs.getAccountName().isPresent()) {
                    defaults.getDefaultAccountName().ifPresent(s -> prepAccountArgs.setAccountName(s));
                }
            } catch (RestResponseException e) {
                log.log(e.getMessage());
                return false;
            }
        }

        // create a random account password and key, but only if they're not provided
        if (!prepAccountArgs.getAccountPassword().isPresent()) {
            prepAccountArgs.setAccountPassword(UUID.randomUUID().toString());
        }

        if (!prepAccountArgs.getAccountKey().isPresent()) {
            prepAccountArgs.setAccountKey(UUID.randomUUID().toString());
        }

        // Last resort for the name, after the server default; if COMPUTERNAME is unset, getenv
        // gives null, the Optional stays empty and validation fails.
        if (!prepAccountArgs.getAccountName().isPresent()) {
            prepAccountArgs.setAccountName(System.getenv(ENV_COMPUTER_NAME));
        }

        // The password needs no check because it is always set above.
        return prepAccountArgs.getStoragePlatform().isPresent()
                && prepAccountArgs.getAccountName().isPresent()
                && prepAccountArgs.getAccountKey().isPresent()
                && prepAccountArgs.getCreateKey().isPresent()
                && prepAccountArgs.getGroupName().isPresent();
    }

    /**
     * Submits the create request and maps the outcome: success logs the account name and GUID, a
     * task error exits with its remapped code, and a null result from monitoring exits with 124.
     */
    private void createAccount() {

        log.logProgressStart(strRes.getString("prepaccount.create.account"));

        ProxyTransferModel proxyModel = getProxyModel();

        AccountService accountService = new AccountService(restTemplate, webServerAddress);

        String accountCreateTaskId;
        try {
            // Each get() is backed by validateArgs having returned true, which ensures all six
            // values are present.
            accountCreateTaskId = accountService.createAccount(
                    prepAccountArgs.getStoragePlatform().get(),
                    prepAccountArgs.getAccountName().get(),
                    prepAccountArgs.getAccountPassword().get(),
                    prepAccountArgs.getAccountKey().get(),
                    prepAccountArgs.getGroupName().get(),
                    prepAccountArgs.getCreateKey().get(),
                    proxyModel);
        } catch (RestResponseException e) {
            log.log(e.getMessage());
            throw new ExitCodeException(REQUEST_FAILED);
        }

        // Blocks for up to an hour while polling the task whose ID is the raw body returned by the
        // create call.
        TaskResult result = monitorAccountCreationTask(accountService, accountCreateTaskId);

        if (result != null) {
            Optional<TaskSuccessResult> taskSuccessResult = Optional.ofNullable(result.getSuccess());
            Optional<TaskErrorResult> taskErrorResult = Optional.ofNullable(result.getError());

            // A success of any other subtype falls into the error branch, which then requires an
            // error result or throws IllegalStateException.
            if (taskSuccessResult.isPresent()
                    && taskSuccessResult.get() instanceof CreateAccountSuccess) {
                CreateAccountSuccess success = (CreateAccountSuccess) taskSuccessResult.get();
                log.log(strRes.format("prepaccount.account.created",
                        prepAccountArgs.getAccountName().get(), success.getAccountGuid()));
            } else {
                TaskErrorResult errorResult = taskErrorResult.orElseThrow(() -> new IllegalStateException("error result expected"));
                log.log(errorResult.getMessage());
                throw new ExitCodeException(getExitCode(errorResult));
            }
        } else {
            // timeout waiting for account create task to complete
            throw new ExitCodeException(REQUEST_TIMED_OUT);
        }
    }

    /**
     * Reads optional proxy settings from ProxyModel.json in the config directory, re-reading
     * setup.properties to locate it. A missing file and any read or parse error all yield null, so
     * the account is then created without a proxy and only a message is logged.
     */
    private ProxyTransferModel getProxyModel() {
        Path proxyModelFile = getConfigDir().resolve("ProxyModel.json");
        ObjectMapper objectMapper = new ObjectMapperFactory().createMapper();

        try (InputStream input = Files.newInputStream(proxyModelFile)) {
            ProxyTransferModel model = objectMapper.readValue(input, ProxyTransferModel.class);
            log.log(String.format("Using proxy configured in %s", proxyModelFile));
            return model;
        } catch (NoSuchFileException ignored) {
            log.log(String.format("%s not found, no proxy will be used", proxyModelFile));
            return null;
        } catch (Exception ex) {
            log.log(String.format("Error reading %s, not using proxy: %s", proxyModelFile, ex.getMessage()));
            return null;
        }
    }

    /**
     * Example: a task exit code of -12 becomes 120 and -6 becomes 121; any other value, such as 3,
     * is returned as is.
     */
    private int getExitCode(TaskErrorResult errorResult) {
        final int exitCode = errorResult.getExitCode();

        switch (exitCode) {
            case -12:
                return REMAP_CLIENT_SIDE_INTERRUPTED;

            case -6:
                return REMAP_CLIENT_SIDE_UNKNOWN_ISSUE;

            default:
                break;
        }

        return exitCode;
    }

    /**
     * Polls about once a second until the task reports COMPLETED, then fetches and returns its
     * result. Returns null on timeout or interruption, which createAccount treats as a timeout; an
     * exception thrown by a poll is not caught here.
     */
    private TaskResult monitorAccountCreationTask(AccountService accountService, String accountCreateTaskId) {
        final long startTime = System.currentTimeMillis();

        try {
            while (true) {
                // Checked before each poll, so the wait can overrun the hour by up to one poll
                // plus one sleep.
                if ((System.currentTimeMillis() - startTime) > ACCOUNT_CREATE_WAIT_TIMEOUT) {
                    log.logEndProgress();
                    log.log(strRes.getString("prepaccount.create.timeout"));
                    return null;
                }

                log.logProgress();
                TaskStatus taskStatus = accountService.getAccountCreateStatus(accountCreateTaskId);
                if (taskStatus.getType() == TaskStatusType.COMPLETED) {
                    log.logEndProgress();
                    break;
                }
                Thread.sleep(PROGRESS_SLEEP_MS);
            }
        } catch (InterruptedException e) {
            log.logEndProgress();
            log.log(strRes.getString("prepaccount.create.interrupted"));
            return null;
        }

        log.log(strRes.getString("prepaccount.create.result"));

        return accountService.getAccountCreateResult(accountCreateTaskId);
    }

    /**
     * Up to 5 attempts; waits start at 10 s and grow by a factor of 1.5, capped at 60 s, giving
     * 10, 15, 22.5 and 33.75 s, about 81 s in total. If every attempt throws, RetryTemplate
     * rethrows the last exception to main.
     */
    private WebServerAddress getEndpoint() throws Exception {
        // retry finding the endpoint with an exponential back off
        SimpleRetryPolicy retryPolicy = new SimpleRetryPolicy();
        retryPolicy.setMaxAttempts(5);

        ExponentialBackOffPolicy backOffPolicy = new ExponentialBackOffPolicy();
        backOffPolicy.setInitialInterval(10000); // 10 seconds 1st back off
        backOffPolicy.setMaxInterval(60000); // 1 min max back off
        backOffPolicy.setMultiplier(1.5); // next back off = 1.5 x previous back off

        RetryTemplate template = new RetryTemplate();
        template.setRetryPolicy(retryPolicy);
        template.setBackOffPolicy(backOffPolicy);

        return template.execute(this::findAndValidateEndpoint);
    }

    /**
     * One attempt: reads the persisted address and confirms it with a GET to /info that must
     * return 200 with a body. Every failure throws, so RetryTemplate counts the attempt as failed
     * and tries again.
     */
    private WebServerAddress findAndValidateEndpoint(RetryContext context) throws Exception {
        // The retry count is 0 on the first call, so only later attempts log the retry message.
        if (context.getRetryCount() > 0) {
            log.log(strRes.getString("prepaccount.find.webservice.retry"));
        } else {
            log.log(strRes.getString("prepaccount.find.webservice"));
        }

        try {
            Optional<WebServerAddress> address = webServerAddressPersistence.read();

            if (!address.isPresent()) {
                log.log(strRes.getString("prepaccount.find.webservice.notfound"));
                throw new Exception();
            }

            // check endpoint is valid by connecting to the info REST service
            ResponseEntity<String> response = restTemplate.exchange(
                WebAddressHelper.getBaseUri(address.get()) + "/info",
                HttpMethod.GET,
                null,
                String.class);

            if (response.getStatusCode() != HttpStatus.OK || !response.hasBody()) {
                log.log(strRes.getString("prepaccount.webservice.invalid"));
                throw new Exception();
            }

            log.log(strRes.format("prepaccount.webservice.found", WebAddressHelper.getBaseUri(address.get())));
            return address.get();

        } catch (ResourceAccessException e) {
            log.log(strRes.getString("prepaccount.webservice.invalid"));
            throw e;

        } catch (IOException e) {
            log.log(strRes.getString("prepaccount.find.webservice.error"));
            throw e;
        }
    }

    private void setWebServerAddress(WebServerAddress webServerAddress) {
        this.webServerAddress = webServerAddress;
    }

    /**
     * Reads setup.properties from the working directory; config.dir is used if present, otherwise
     * the working directory itself. A missing or unreadable file ends the process with exit code
     * 122 instead of throwing.
     */
    private static Path getConfigDir() {
        try (Reader r = Files.newBufferedReader(Paths.get("setup.properties"))) {
            Properties props = new Properties();
            props.load(r);

            if (props.containsKey("config.dir")) {
                return Paths.get(props.getProperty("config.dir"));
            }

            return Paths.get(System.getProperty("user.dir"));
        } catch (Exception ex) {
            log.log(strRes.getString("prepaccount.cant.read.setup.properties"));
            System.exit(INVALID_ARGUMENT);
        }
        return null;  //unreachable
    }
}
