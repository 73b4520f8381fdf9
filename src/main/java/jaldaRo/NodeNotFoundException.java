/*
 * Signals that a named value could not be read from a parsed response.
 */
package jaldaRo;

/**
 * 找不到指定的节点.
 */
public final class NodeNotFoundException extends Exception {
    public NodeNotFoundException() {
        super("Node Not Found!");
    }
}
