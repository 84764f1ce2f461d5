/*
 * Stand-in for the Bellemex ad SDK: the state of an ad space's work.
 */
package com.bellemex.adspace.models;

public enum RunTaskState {
    READY
}
