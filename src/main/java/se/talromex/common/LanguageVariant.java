package se.talromex.common;

/**
 * A variant's name() is appended to string resource names (e.g. "Asset" + name). The client names
 * none of the values, so none are declared here.
 */
public enum LanguageVariant {
}
