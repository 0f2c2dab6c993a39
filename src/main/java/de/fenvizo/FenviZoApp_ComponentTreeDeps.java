/*
 * Empty final class with no fields, constructors or methods.
 */
package de.fenvizo;

public final class FenviZoApp_ComponentTreeDeps {
}
