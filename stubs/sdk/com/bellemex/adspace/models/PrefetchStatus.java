/*
 * Stand-in for the Bellemex ad SDK: the state of an ad prefetch. The stand-in serves no ad, so it
 * names no value.
 */
package com.bellemex.adspace.models;

public enum PrefetchStatus {
}
