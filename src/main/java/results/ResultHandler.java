/*
 * Marks a class that takes activity results for MainActivity and routes them to its handlers.
 */
package results;

public interface ResultHandler {
}
