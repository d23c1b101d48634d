package net.ralbero.mchat.irc.events;

/**
 * Outcome of a roulette round: winning number, pot, own winnings, whether we won, round id.
 */
public class BusRouletteResult {
    public final int number;
    public final int pot;
    public final int prize;
    public final boolean won;
    public final String roundId;

    public BusRouletteResult(int number, int pot, int prize, boolean won, String roundId) {
        this.number = number;
        this.pot = pot;
        this.prize = prize;
        this.won = won;
        this.roundId = roundId;
    }
}
