package net.ralbero.mchat.interfaces;

/**
 * A fragment that reports its title and can refresh itself.
 */
public interface IFragment {

    public String getTitle();
    public void refresh();

}
