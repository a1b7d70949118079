/*
 * Unchecked exception that XMLConfiguration throws when a requested element is absent.
 */
package com.jaltevel.util.configuration;

public class NonexistentElementException extends RuntimeException {
    public NonexistentElementException() { super(); }
    public NonexistentElementException(String s) { super(s); }
}
