/** The parent of everything the game draws from its sprite sets. */
public abstract class DrawableItem {
}
