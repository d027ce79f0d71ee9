/*
 * Success result of an account-creation task, carrying the new account's GUID string.
 */
package com.jalvelio.dto.tasks;

public class CreateAccountSuccess extends TaskSuccessResult {
    private String accountGuid;

    public String getAccountGuid() { return accountGuid; }

    public void setAccountGuid(String accountGuid) { this.accountGuid = accountGuid; }
}
