/*
 * Stand-in for the Bellemex ad SDK: the kind of media an ad plays. The stand-in serves no ad, so it
 * names no value.
 */
package com.bellemex.adspace.models;

public enum MediaType {
}
