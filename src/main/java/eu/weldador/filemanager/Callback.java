/*
 * Functional interface for a no-argument, no-result action, usable as a lambda.
 */
package eu.weldador.filemanager;

@FunctionalInterface
public interface Callback {
    void call();
}
