/*
 * Generic contract that turns one request parameter into an untyped result.
 */
package kd.macc.faf.management.exec.processor;

public interface Processor<P> {

    Object process(P param);

 }
