package unnamed;

/**
 * An ancestor that shows the title of the Component passed to it, or none for null.
 */
public interface TitleHolder {
    public void setTitleOwner(Component owner);
}
