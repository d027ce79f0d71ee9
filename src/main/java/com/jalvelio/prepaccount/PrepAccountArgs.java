/*
 * Parses the account provisioning switches with Apache Commons CLI and holds their values for
 * PrepAccount, which reads them as Optionals and fills gaps through the setters. parse must run
 * first: it builds and caches the Options, chooses between printing help and reading values, and
 * stops reading after CreateAccount when that switch has any value other than yes.
 */
package com.jalvelio.prepaccount;

import java.util.Optional;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class PrepAccountArgs {
    // account provisioning command line switch names
    static final String OPTION_STORAGE_PLATFORM  = "StoragePlatform";
    static final String OPTION_ACCOUNT_NAME = "AccountName";
    private static final String OPTION_ACCOUNT_PASSWORD = "AccountPassword";
    static final String OPTION_ACCOUNT_KEY = "AccountKey";
    static final String OPTION_GROUP = "Group";
    static final String OPTION_CREATE_KEY = "CreateKey";
    private static final String OPTION_CREATE_ACCOUNT = "CreateAccount";

    // help switches
    private static final String OPTION_HELP = "help";
    private static final String OPTION_HELP2 = "?";

    /**
     * Returned by parse when help was printed; parse returns 0 otherwise.
     */
    static final int SHOW_HELP = 99;

    // private vars
    private Options options;
    private String storagePlatform;
    private String accountName;
    private String accountPassword;
    private String accountKey;
    private String groupName;
    private String createKey;
    private String createAccount;

    /**
     * Returns SHOW_HELP or 0. Any syntax error from Commons CLI, such as an unknown switch or a
     * switch missing its value, is rethrown as IllegalArgumentException with the ParseException as
     * cause.
     */
    int parse(String[] args) {
        // parse provisioning command line options for account parameters
        CommandLineParser parser = new DefaultParser();

        try {
            CommandLine commandLine = parser.parse(getOptions(), args);

            // Is a help switch given or no option given at all?
            if ( commandLine.hasOption(OPTION_HELP)
                    || commandLine.hasOption(OPTION_HELP2)
                    || commandLine.getOptions().length == 0) {
                printHelp(options); // show help
                return SHOW_HELP;
            } else {
                parseAccountOptions(commandLine); // parse command line options
                return 0;
            }
        } catch (ParseException e) {
            throw new IllegalArgumentException("Failed to parse command line arguments", e);
        }
    }

    /**
     * When CreateAccount is present but not yes, returns before any other field is set, leaving
     * them null. When CreateAccount is absent, the other values are still read but createAccount
     * stays null, which main treats as a skip.
     */
    private void parseAccountOptions(CommandLine commandLine) {
        // stop if CreateAccount is given but not 'yes'
        if (commandLine.hasOption(OPTION_CREATE_ACCOUNT)) {
            createAccount = commandLine.getOptionValue(OPTION_CREATE_ACCOUNT);
            if (createAccount == null || !"yes".equalsIgnoreCase(createAccount)) {
                return;
            }
        }

        if (commandLine.hasOption(OPTION_STORAGE_PLATFORM)) {
            storagePlatform = commandLine.getOptionValue(OPTION_STORAGE_PLATFORM);
        }

        if (commandLine.hasOption(OPTION_GROUP)) {
            groupName = commandLine.getOptionValue(OPTION_GROUP);
        }

        if (commandLine.hasOption(OPTION_CREATE_KEY)) {
            createKey = commandLine.getOptionValue(OPTION_CREATE_KEY);
        }

        if (commandLine.hasOption(OPTION_ACCOUNT_NAME)) {
            accountName = commandLine.getOptionValue(OPTION_ACCOUNT_NAME);
        }

        if (commandLine.hasOption(OPTION_ACCOUNT_PASSWORD)) {
            accountPassword = commandLine.getOptionValue(OPTION_ACCOUNT_PASSWORD);
        }

        if (commandLine.hasOption(OPTION_ACCOUNT_KEY)) {
            accountKey = commandLine.getOptionValue(OPTION_ACCOUNT_KEY);
        }
    }

    private void printHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        // A null comparator lists options in the order they were added instead of sorting them.
        formatter.setOptionComparator(null);
        formatter.printHelp("PrepAccount.jar", "", options, null, true);
    }

    /**
     * Each switch takes one value except the two help switches.
     */
    private Options getOptions() {
        if (options == null) {
            options = new Options();

            // account
            options.addOption(OPTION_CREATE_ACCOUNT, true, "Create account. Must be 'yes' to create the account");
            options.addOption(OPTION_STORAGE_PLATFORM, true, "Account server name with optional port (port defaults to 443 if not specified)");
            options.addOption(OPTION_ACCOUNT_NAME, true, "Name of account to create in group on SP");
            options.addOption(OPTION_ACCOUNT_PASSWORD, true, "Account password");
            options.addOption(OPTION_ACCOUNT_KEY, true, "Account encryption key");
            options.addOption(OPTION_GROUP, true, "Path to group on the SP");
            options.addOption(OPTION_CREATE_KEY, true, "Group create key");

            // help
            options.addOption(OPTION_HELP, false, "Displays help menu");
            options.addOption(OPTION_HELP2, false, "Displays help menu");
        }

        return options;
    }

    /**
     * Empty when the switch was not given or the value was later set to null.
     */
    Optional<String> getStoragePlatform() { return Optional.ofNullable(storagePlatform); }
    Optional<String> getAccountName() { return Optional.ofNullable(accountName); }
    Optional<String> getAccountPassword() { return Optional.ofNullable(accountPassword); }
    Optional<String> getAccountKey() { return Optional.ofNullable(accountKey); }
    Optional<String> getGroupName() { return Optional.ofNullable(groupName); }
    Optional<String> getCreateKey() { return Optional.ofNullable(createKey); }

    // setters
    void setStoragePlatform(String storagePlatform) { this.storagePlatform = storagePlatform; }
    void setAccountName(String accountName) { this.accountName = accountName; }
    void setAccountPassword(String accountPassword) { this.accountPassword = accountPassword; }
    void setAccountKey(String accountKey) { this.accountKey = accountKey; }
    void setGroupName(String groupName) { this.groupName = groupName; }
    public void setCreateKey(String createKey) { this.createKey = createKey; }

    // non-setters
    String getCreateAccount() { return createAccount; }

    @Override
    public String toString() {
        return "PrepAccountArgs{" +
                ", createAccount='" + createAccount + '\'' +
                ", storagePlatform='" + storagePlatform + '\'' +
                ", accountName='" + accountName + '\'' +
                ", accountPassword='" + accountPassword + '\'' +
                ", accountKey='" + accountKey + '\'' +
                ", groupName='" + groupName + '\'' +
                ", createKey='" + createKey + '\'' +
                '}';
    }
}
