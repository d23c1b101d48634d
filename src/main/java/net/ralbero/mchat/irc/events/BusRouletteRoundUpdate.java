package net.ralbero.mchat.irc.events;

/**
 * State of the open roulette round.
 */
public class BusRouletteRoundUpdate {
    public final int timeLeft;
    public final int betCount;
    public final String state;

    public BusRouletteRoundUpdate(int timeLeft, int betCount, String state) {
        this.timeLeft = timeLeft;
        this.betCount = betCount;
        this.state = state;
    }
}
