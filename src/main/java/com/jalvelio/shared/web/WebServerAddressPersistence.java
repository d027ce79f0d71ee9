/*
 * Reads a saved web server address from a JSON file, fetching that file's path from a supplier on
 * every read. A missing file yields an empty Optional. Any other read or parse failure is thrown
 * as IOException.
 */
package com.jalvelio.shared.web;

import com.jalvelio.common.file.FileService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Supplier;

public class WebServerAddressPersistence {
    private final ObjectMapper objectMapper;
    private final FileService fileService;
    /**
     * Asked on every read, so a changed path is picked up without rebuilding this object.
     */
    private final Supplier<Path> file;

    public WebServerAddressPersistence(ObjectMapper objectMapper, FileService fileService, Supplier<Path> file) {
        this.objectMapper = objectMapper;
        this.fileService = fileService;
        this.file = file;
    }

    public Optional<WebServerAddress> read() throws IOException {
        try {
            return Optional.of(objectMapper.readValue(fileService.readAllBytes(file.get()), WebServerAddress.class));
        } catch (NoSuchFileException e) {
            return Optional.empty();
        }
    }
}
