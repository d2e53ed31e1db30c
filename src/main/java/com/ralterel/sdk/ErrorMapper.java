package com.ralterel.sdk;

/**
 * The exceptionally step: maps the source's exception to a value.
 */
public interface ErrorMapper {
    Object apply(Object error);
}
