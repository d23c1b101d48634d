package net.ralbero.mchat.interfaces;

/**
 * A fragment that reports its title and handles the back button.
 */
public interface IFragment {

    public String getTitle();
    public void handleBack();

}
