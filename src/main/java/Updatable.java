/**
 * Interface for objects that can be updated.
 */
public interface Updatable {
    /**
     * Perform one update.
     */
    void updateGame();
}
