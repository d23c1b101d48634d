package net.ralbero.mchat.irc.events;

/**
 * State of the open roulette round.
 */
public class BusRouletteRoundUpdate {
    public final int timeLeft;
    public final int roundNumber;
    public final String state;

    public BusRouletteRoundUpdate(int timeLeft, int roundNumber, String state) {
        this.timeLeft = timeLeft;
        this.roundNumber = roundNumber;
        this.state = state;
    }
}
