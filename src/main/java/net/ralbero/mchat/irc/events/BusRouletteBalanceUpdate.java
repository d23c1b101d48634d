package net.ralbero.mchat.irc.events;

/**
 * The roulette balance totals.
 */
public class BusRouletteBalanceUpdate {
    public final int yearly;
    public final int monthly;
    public final int weekly;
    public final int daily;

    public BusRouletteBalanceUpdate(int yearly, int monthly, int weekly, int daily) {
        this.yearly = yearly;
        this.monthly = monthly;
        this.weekly = weekly;
        this.daily = daily;
    }
}
