/*
 * Stand-in for the Bellemex ad SDK: the direction an ad collapses or expands in. The stand-in serves no ad, so it
 * names no value.
 */
package com.bellemex.adspace.models;

public enum AnimationDirection {
}
