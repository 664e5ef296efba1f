/*
 * Declares a model class with no fields, constructors or methods.
 */
package newmod.model;

public class EmptyModel {
}
