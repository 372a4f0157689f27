package it.fenbetra.mycars.Exceptions;

/**
 * A database write that was refused. Unchecked: update() and delete() declare no exception, yet
 * their callers catch this one.
 */
public class OperationNotAllowedException extends RuntimeException {
    public OperationNotAllowedException() {
        super("Operation not allowed");
    }
}
