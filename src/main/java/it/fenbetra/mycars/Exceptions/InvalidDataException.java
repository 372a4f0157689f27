package it.fenbetra.mycars.Exceptions;

/**
 * Data that an alarm refers to is missing or incomplete.
 */
public class InvalidDataException extends Exception {
    public InvalidDataException(String message) {
        super(message);
    }
}
