/*
 * Fetches server-supplied default account settings with one GET to the defaults endpoint, turning
 * every failure, whether a non-200 status, an empty body or a RestTemplate client error, into a
 * RestResponseException whose message the caller logs.
 */
package com.jalvelio.prepaccount;

import com.jalvelio.dto.account.DefaultsDto;
import com.jalvelio.shared.web.WebServerAddress;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

class DefaultsService {
    private final RestTemplate restTemplate;
    private final WebServerAddress webServerAddress;

    DefaultsService(RestTemplate restTemplate, WebServerAddress webServerAddress) {
        this.restTemplate = restTemplate;
        this.webServerAddress = webServerAddress;
    }

    DefaultsDto getDefaults() throws RestResponseException {
        try {
            ResponseEntity<DefaultsDto> defaultsResponse =
                    restTemplate.exchange(WebAddressHelper.getBaseUri(webServerAddress) + "/defaults", HttpMethod.GET, null, DefaultsDto.class);
            if (defaultsResponse.getStatusCode() != HttpStatus.OK || !defaultsResponse.hasBody()) {
                throw new RestResponseException("Unexpected response from webservice, response=" + defaultsResponse.getStatusCode());
            }

            return defaultsResponse.getBody();
        } catch (RestClientException e) {
            // Wrapping RestClientException, which covers connection failures and, with a default
            // RestTemplate, 4xx and 5xx responses, lets validateArgs handle every failure with one
            // catch.
            throw new RestResponseException("Error received from webservice response.", e);
        }
    }
}
