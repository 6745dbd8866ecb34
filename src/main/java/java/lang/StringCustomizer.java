/*
 * Declares StringCustomizer in package java.lang as an empty public class with no members.
 */
package java.lang;

public class StringCustomizer {
}
