package unnamed;

/**
 * Marks the object the game loop steps once per frame.
 */
public interface Tickable
{
}
