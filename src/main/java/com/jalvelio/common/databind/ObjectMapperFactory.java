/*
 * Builds a Jackson mapper with the Jdk8 module registered, so Optional values map to and from
 * JSON.
 */
package com.jalvelio.common.databind;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

public class ObjectMapperFactory {
    public ObjectMapper createMapper() {
        return new ObjectMapper().registerModule(new Jdk8Module());
    }
}
