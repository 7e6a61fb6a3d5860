package edu.ralvenor.scanple.util;

/**
 * Only the type of an unused field of StartUpActivity; it observes nothing.
 */
public class PathFileObserver {
}
