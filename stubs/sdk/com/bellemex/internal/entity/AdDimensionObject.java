/*
 * Stand-in for the Bellemex ad SDK: an ad's size. The stand-in serves no ad, so it
 * carries nothing.
 */
package com.bellemex.internal.entity;

public final class AdDimensionObject {
}
