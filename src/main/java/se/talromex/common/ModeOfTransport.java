package se.talromex.common;

/**
 * The client names none of the values, so none are declared here.
 */
public enum ModeOfTransport {
}
