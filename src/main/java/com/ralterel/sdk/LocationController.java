/*
 * Declares no methods, so implementing it adds no behaviour.
 */
package com.ralterel.sdk;

public interface LocationController {
}
