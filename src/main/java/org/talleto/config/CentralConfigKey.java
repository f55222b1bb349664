/*
 * Enum of configuration keys, with the single constant none.
 */
package org.talleto.config;

public enum CentralConfigKey {
    none
}
