package unnamed;

/**
 * Marks the scene that fighters, effects and map objects act on.
 */
public interface Damageable
{
}
