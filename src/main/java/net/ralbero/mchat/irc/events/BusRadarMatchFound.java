package net.ralbero.mchat.irc.events;

/**
 * A radar match: the matched nick, gender, age and category.
 */
public class BusRadarMatchFound {
    public final String match;
    public final String gender;
    public final int age;
    public final String category;

    public BusRadarMatchFound(String match, String gender, int age, String category) {
        this.match = match;
        this.gender = gender;
        this.age = age;
        this.category = category;
    }
}
