package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

// the JSON names the subtype, so that the task's own result type is read back
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(@JsonSubTypes.Type(value = CreateAccountSuccess.class, name = "createAccount"))
public abstract class TaskSuccessResult {
}
