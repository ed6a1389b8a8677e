package unnamed;

/**
 * Stepped once per frame by the game loop.
 */
public interface Tickable
{
	void tick();
}
