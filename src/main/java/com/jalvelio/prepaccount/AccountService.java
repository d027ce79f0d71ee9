/*
 * Talks to the local web service to provision an account asynchronously. createAccount serializes
 * the account settings to JSON, POSTs them and returns the raw response body, which PrepAccount
 * uses as a task ID. That ID is polled through the task status endpoint and, once the task
 * completes, its outcome is fetched from the task result endpoint. All three calls share the
 * RestTemplate and server address given at construction.
 */
package com.jalvelio.prepaccount;

import com.jalvelio.common.databind.ObjectMapperFactory;
import com.jalvelio.dto.proxy.ProxyTransferModel;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;
import com.jalvelio.dto.web.ConnectAccountRequest;
import com.jalvelio.shared.web.WebServerAddress;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.primitives.Ints;

import java.util.Optional;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

class AccountService {
    private final RestTemplate restTemplate;
    private final WebServerAddress webServerAddress;
    /**
     * Built once per instance and used only when serializing the create request.
     */
    private final ObjectMapper objectMapper = new ObjectMapperFactory().createMapper();

    AccountService(RestTemplate restTemplate, WebServerAddress webServerAddress) {
        this.restTemplate = restTemplate;
        this.webServerAddress = webServerAddress;
    }

    String createAccount(String storagePlatform, String accountName, String accountPassword, String accountKey, String groupName, String createKey, ProxyTransferModel proxyModel)
            throws RestResponseException {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            HttpEntity<String> entity = new HttpEntity<>(
                    buildCreateAccountRequest(storagePlatform, accountName, accountPassword, accountKey, groupName, createKey, proxyModel),
                    headers);
            ResponseEntity<String> responseEntity =
                    restTemplate.exchange(WebAddressHelper.getBaseUri(webServerAddress) + "/account/create", HttpMethod.POST, entity, String.class);
            // With a default RestTemplate, 4xx and 5xx responses throw before this point, so this
            // rejects any other status than 201, such as a plain 200, and a 201 with no body.
            if (responseEntity.getStatusCode() != HttpStatus.CREATED || !responseEntity.hasBody()) {
                throw new RestResponseException("Invalid response from webservice while trying to create account, response=" + responseEntity.getStatusCode());
            }

            return responseEntity.getBody();
        } catch (JsonProcessingException e) {
            throw new RestResponseException("Unable to convert request message to json format");
        }
    }

    /**
     * Fills the {taskID} template variable with the given ID and maps the JSON reply to
     * TaskStatus; PrepAccount polls this until the type is COMPLETED.
     */
    TaskStatus getAccountCreateStatus(String accountCreateTaskId) {
        return restTemplate.getForObject(WebAddressHelper.getBaseUri(webServerAddress) + "/tasks/{taskID}/status", TaskStatus.class,
                accountCreateTaskId);
    }

    /**
     * Same URI pattern as the status call but for the final outcome; PrepAccount calls this only
     * after the status reports COMPLETED.
     */
    TaskResult getAccountCreateResult(String accountCreateTaskId) {
        return restTemplate.getForObject(WebAddressHelper.getBaseUri(webServerAddress) + "/tasks/{taskID}/result",
                TaskResult.class, accountCreateTaskId);
    }

    private String buildCreateAccountRequest(String storagePlatform, String accountName, String accountPassword, String accountKey, String groupName, String createKey, ProxyTransferModel proxyModel)
            throws JsonProcessingException {
        ConnectAccountRequest request = new ConnectAccountRequest();

        // Splits host from port at the first colon: "host:8443" gives host "host" and port 8443,
        // while "host:abc" or "host:" keeps the host and falls back to 443 because Ints.tryParse
        // returns null for text that is not a number.
        final int portIndex = storagePlatform.indexOf(':');
        if (portIndex >= 0) {
            request.setServerName(storagePlatform.substring(0, portIndex));
            final String portText = storagePlatform.substring(portIndex + 1);
            request.setServerPort(Optional.ofNullable(Ints.tryParse(portText)).orElse(443));
        } else {
            // No colon means the whole value is the host and the port is 443.
            request.setServerName(storagePlatform);
            request.setServerPort(443);
        }

        request.setGroupName(groupName);
        request.setGroupCreateKey(createKey);
        request.setAccountName(accountName);
        request.setAccountPassword(accountPassword);
        request.setAccountEncryptionKey(accountKey);
        request.setProxy(proxyModel);

        return objectMapper.writeValueAsString(request);
    }
}
