/*
 * An empty final class with no fields, methods or behavior.
 */
package com.cyletix.prototype;

public final class PlayPurchasePolicy$$ExternalSyntheticBackport0 {}
