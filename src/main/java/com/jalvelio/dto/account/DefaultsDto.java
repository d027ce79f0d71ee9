/*
 * Holds four default settings for an account: server, group name, group key and account name. Any
 * field may be left null. Each getter wraps its field in an Optional, so callers get an empty
 * value instead of null. Setters take plain strings, null included.
 */
package com.jalvelio.dto.account;

import java.util.Optional;

public class DefaultsDto {
    private String accountServer;
    private String accountGroupName;
    private String accountGroupKey;
    private String defaultAccountName;

    /**
     * A setting that was never set, or was set to null, comes back empty.
     */
    public Optional<String> getAccountServer() { return Optional.ofNullable(accountServer); }
    public Optional<String> getAccountGroupName() { return Optional.ofNullable(accountGroupName); }
    public Optional<String> getAccountGroupKey() { return Optional.ofNullable(accountGroupKey); }
    public Optional<String> getDefaultAccountName() { return Optional.ofNullable(defaultAccountName); }

    public void setAccountServer(String accountServer) { this.accountServer = accountServer; }
    public void setAccountGroupName(String accountGroupName) { this.accountGroupName = accountGroupName; }
    public void setAccountGroupKey(String accountGroupKey) { this.accountGroupKey = accountGroupKey; }
    public void setDefaultAccountName(String defaultAccountName) { this.defaultAccountName = defaultAccountName; }
}
