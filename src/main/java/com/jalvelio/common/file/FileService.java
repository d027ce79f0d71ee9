/*
 * A single shared instance that reads a whole file into memory through Files.
 */
package com.jalvelio.common.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FileService {
    INSTANCE;

    public byte[] readAllBytes(Path path) throws IOException {
        return Files.readAllBytes(path);
    }
}
