/*
 * Two alignment options, left and centre, for positioning printed content.
 */
package eu.prinotra.ab_print;

public enum AlignType {LEFT, CENTER}
