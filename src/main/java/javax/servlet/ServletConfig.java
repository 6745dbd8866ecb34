/*
 * Declares javax.servlet.ServletConfig here as an empty public class with no members.
 */
package javax.servlet;

public class ServletConfig {
}
