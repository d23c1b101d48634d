/*
 * Runs a number-betting roulette screen: once a dashboard token arrives, it polls the round status
 * every three seconds through a main-thread handler. Each poll decides whether the bet form, the
 * active-bet view or a finished round's result is shown. The user picks a number from 1 to 10 and
 * an amount from five chips, and the place-bet button is enabled only while the user is signed in,
 * the round is open and the amount fits the balance. A finished round is handled once: it
 * refreshes the balance, spins the wheel view to the winning number and adds that number to a
 * short history, and the wheel's end callback returns the status to waiting. roundState, hasBet,
 * balance and the selections are fields shared by all these callbacks, and balance, round and
 * result updates are also posted on EventBus.
 */
package net.ralbero.mchat.view;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import net.ralbero.mchat.PreferenceArchive;
import net.ralbero.mchat.R;
import net.ralbero.mchat.irc.Client;
import net.ralbero.mchat.irc.events.BusRouletteBalanceUpdate;
import net.ralbero.mchat.irc.events.BusRouletteResult;
import net.ralbero.mchat.irc.events.BusRouletteRoundUpdate;
import net.ralbero.mchat.util.DashboardAuthManager;
import net.ralbero.mchat.util.RouletteApiManager;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class RouletteActivity extends AppCompatActivity {

    private RouletteApiManager apiManager;
    private RouletteWheelView wheel;
    private TextView balanceText, statusText, countdownText;
    private View statusBar;
    private TextView hintText, winText, resultText, statsText;
    private View balanceCard;
    private View loggedOutPanel, loggedInPanel, activeBetPanel, newBetPanel;
    private View newBetButtonsPanel, placeholderView, resultPanel, leaderboardPanel, historyPanel;
    private LinearLayout leaderboardList, historyLayout;
    private TextView footerText;
    private LinearLayout lowNumbersRow, highNumbersRow, betAmountRow;
    private Button placeBetButton;

    /**
     * Defaults match the first amount chip, which buildAmountButtons marks selected;
     * selectedNumber 0 means no number is chosen yet, and both placeBet and updateBetButton refuse
     * it.
     */
    private int betAmount = 10;
    private int selectedNumber = 0;
    /**
     * Points the user can bet: taken from the yearly figure in refreshBalance and lowered locally
     * right after an accepted bet.
     */
    private int balance = 0;
    private int payoutMultiplier = 10;
    private String roundId = null;
    /**
     * One of "waiting", "betting" or "spinning"; only "betting" enables the bet button, and
     * updateStatusLabel picks the status look from it.
     */
    private String roundState = "waiting";
    private int timeLeft = 0;
    private int roundBetCount = 0;
    /**
     * The user's bet in the current round as sent by the status poll, or null; hasBet is set from
     * whether it exists.
     */
    private JSONObject myBet = null;
    private boolean hasBet = false;
    private boolean authenticated = false;
    /**
     * Winning numbers, newest first and at most 15, drawn by renderHistory.
     */
    private List recentResults = new ArrayList();
    /** The text of the last result handled, so that a result that later polls repeat shows once. */
    private String shownResult = null;

    /**
     * Bound to the main looper, so the poll loop and the delayed hiding of results run on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pollTask;
    /**
     * Checked by the poll task before each run, so a run already queued when polling stops does
     * nothing.
     */
    private boolean polling = false;
    private String authToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roulette);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        apiManager = new RouletteApiManager();

        wheel = findViewById(R.id.rouletteWheel);
        balanceText = findViewById(R.id.balanceText);
        statusText = findViewById(R.id.statusText);
        statusBar = findViewById(R.id.statusBar);
        countdownText = findViewById(R.id.countdownText);
        hintText = findViewById(R.id.hintText);
        winText = findViewById(R.id.winText);
        resultText = findViewById(R.id.resultText);
        statsText = findViewById(R.id.statsText);
        balanceCard = findViewById(R.id.balanceCard);
        loggedOutPanel = findViewById(R.id.loggedOutPanel);
        loggedInPanel = findViewById(R.id.loggedInPanel);
        activeBetPanel = findViewById(R.id.activeBetPanel);
        newBetPanel = findViewById(R.id.newBetPanel);
        newBetButtonsPanel = findViewById(R.id.newBetButtonsPanel);
        placeholderView = findViewById(R.id.placeholderView);
        resultPanel = findViewById(R.id.resultPanel);
        leaderboardPanel = findViewById(R.id.leaderboardPanel);
        historyPanel = findViewById(R.id.historyPanel);
        leaderboardList = findViewById(R.id.leaderboardList);
        historyLayout = findViewById(R.id.historyLayout);
        footerText = findViewById(R.id.footerText);

        lowNumbersRow = findViewById(R.id.lowNumbersRow);
        highNumbersRow = findViewById(R.id.highNumbersRow);
        betAmountRow = findViewById(R.id.betAmountRow);
        placeBetButton = findViewById(R.id.placeBetButton);

        // The wheel calls back when its spin animation ends, which returns the status to waiting.
        wheel.setOnSpinListener(spinResult -> onSpinFinished(spinResult));

        buildNumberButtons();
        buildAmountButtons();

        placeBetButton.setOnClickListener(v -> onPlaceBetClicked(v));
        findViewById(R.id.registerButtonInPanel).setOnClickListener(v -> onRegisterClicked(v));
        findViewById(R.id.identifyButton).setOnClickListener(v -> onIdentifyClicked(v));

        // Everything that talks to the server waits for the token, so authentication starts only
        // after all views and listeners are bound.
        authenticate();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending poll so no further status requests are scheduled once the screen is
        // gone.
        stopPolling();
    }

    private void buildNumberButtons() {
        // Numbers 1 to 5 go in the low row and 6 to 10 in the high row; selectNumber relies on
        // this split to map a number back to its child.
        for (int n = 1; n <= 10; n++) {
            final int num = n;
            TextView btn = new TextView(this);
            btn.setText(String.valueOf(n));
            btn.setGravity(Gravity.CENTER);
            btn.setTextSize(18);
            btn.setTextColor(Color.parseColor("#e8dcc8"));
            btn.setBackgroundResource(R.drawable.selector_roulette_number);

            // Sizes are given in dp and converted with the screen density; with zero width and
            // weight 1, the five buttons share each row equally.
            int margin = (int)(8 * getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, (int)(44 * getResources().getDisplayMetrics().density), 1f);
            params.setMargins(margin/2, margin/2, margin/2, margin/2);
            btn.setLayoutParams(params);

            btn.setOnClickListener(v -> onNumberSelected(num, v));

            if (n <= 5) lowNumbersRow.addView(btn);
            else highNumbersRow.addView(btn);
        }
    }

    private void buildAmountButtons() {
        // This order sets the child order in betAmountRow, which selectBetAmountChip matches by
        // index against its own copy of the same list.
        int[] amounts = {10, 15, 20, 25, 30};
        for (int a : amounts) {
            final int amt = a;
            TextView btn = new TextView(this);
            btn.setText(String.valueOf(a));
            btn.setGravity(Gravity.CENTER);
            btn.setTextSize(14);
            btn.setTextColor(Color.parseColor("#c9a84c"));
            btn.setBackgroundResource(R.drawable.selector_roulette_number);

            int m = (int)(4 * getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (int)(48 * getResources().getDisplayMetrics().density),
                (int)(48 * getResources().getDisplayMetrics().density)
            );
            params.setMargins(m, 0, m, 0);
            btn.setLayoutParams(params);

            btn.setOnClickListener(v -> onBetAmountSelected(amt, v));
            betAmountRow.addView(btn);
        }
        // Marks the chip for the default betAmount so the UI and the field agree from the start.
        selectBetAmountChip(10);
    }

    private void onNumberSelected(int num, View view) {
        selectedNumber = num;
        selectNumber(num);
        updateBetButton();
    }

    private void onBetAmountSelected(int amt, View view) {
        betAmount = amt;
        selectBetAmountChip(amt);
        updateBetButton();
    }

    private void onPlaceBetClicked(View view) {
        placeBet();
    }

    /**
     * Low child i holds number i+1 and high child i holds i+6, so 7 selects high child 1 and
     * clears every other chip; a number outside 1 to 10 clears them all.
     */
    private void selectNumber(int num) {
        for (int i = 0; i < lowNumbersRow.getChildCount(); i++) {
            lowNumbersRow.getChildAt(i).setSelected(i + 1 == num);
        }
        for (int i = 0; i < highNumbersRow.getChildCount(); i++) {
            highNumbersRow.getChildAt(i).setSelected(i + 6 == num);
        }
    }

    /**
     * Clears every chip, then selects the one whose amount matches, e.g. 20 selects child 2; an
     * amount not in the list leaves none selected.
     */
    private void selectBetAmountChip(int amt) {
        for (int i = 0; i < betAmountRow.getChildCount(); i++) {
            betAmountRow.getChildAt(i).setSelected(false);
        }
        int[] amounts = {10, 15, 20, 25, 30};
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i] == amt) {
                betAmountRow.getChildAt(i).setSelected(true);
                break;
            }
        }
    }

    private void placeBet() {
        // Nothing is sent without a chosen number and a positive amount.
        if (selectedNumber <= 0 || betAmount <= 0) return;

        // Disabling the button during the request stops a second tap from sending the same bet
        // again.
        placeBetButton.setEnabled(false);
        placeBetButton.setText("Invio in corso...");

        apiManager.placeBetAsync(selectedNumber, betAmount, new RouletteApiManager.ApiCallback<RouletteApiManager.BetResponse>() {
            @Override
            public void onError(String message) {
                Toast.makeText(RouletteActivity.this, "Errore di connessione", Toast.LENGTH_SHORT).show();
                // Re-enabling and then calling updateBetButton restores the label and whatever
                // enabled state the current conditions allow.
                placeBetButton.setEnabled(true);
                updateBetButton();
            }
            @Override
            public void onSuccess(RouletteApiManager.BetResponse data) {
                if (data.success) {
                    // The balance is lowered locally at once; the next refreshBalance replaces it
                    // with the server's value.
                    balance -= betAmount;
                    balanceText.setText(String.valueOf(balance));
                    hasBet = true;
                    String msg = getString(R.string.roulette_bet_placed, betAmount, selectedNumber);
                    Toast.makeText(RouletteActivity.this, msg, Toast.LENGTH_SHORT).show();
                    showActiveBet();
                    updateBetButton();
                } else {
                    String err = data.error != null ? data.error : "Errore sconosciuto";
                    Toast.makeText(RouletteActivity.this, err, Toast.LENGTH_SHORT).show();
                    placeBetButton.setEnabled(true);
                    updateBetButton();
                }
            }
        });
    }

    private void updateBetButton() {
        // All conditions must hold: signed in, a number chosen, a positive amount no larger than
        // the balance, and an open round. With a balance of 25 and an amount of 30, the button
        // stays disabled.
        boolean canBet = authenticated && selectedNumber > 0
            && betAmount > 0 && betAmount <= balance
            && "betting".equals(roundState);
        placeBetButton.setEnabled(canBet);
        // The label always shows the amount and the number, 0 when none is chosen, and the text
        // colour follows canBet.
        placeBetButton.setText(getString(R.string.roulette_place_bet, betAmount, selectedNumber > 0 ? selectedNumber : 0));
        placeBetButton.setTextColor(canBet ? 0xFF0D0905 : 0xFF666666);
    }

    private void showLoggedOutPanel() {
        loggedOutPanel.setVisibility(View.VISIBLE);
        loggedInPanel.setVisibility(View.GONE);
    }

    private void showLoggedInPanel() {
        loggedOutPanel.setVisibility(View.GONE);
        loggedInPanel.setVisibility(View.VISIBLE);
    }

    private void onRegisterClicked(View v) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://dashboard.example/register"));
        startActivity(i);
    }

    private void onIdentifyClicked(View v) {
        String nick = PreferenceArchive.getInstance().getNick(this);
        String password = PreferenceArchive.getInstance().getPassword(this);
        String ircNick = Client.getInstance().getCurrentNick();

        // The stored password goes to NickServ only when a stored nick exists and matches the nick
        // now used on IRC, ignoring case; otherwise the user is told to identify first.
        if (nick != null && password != null && nick.equalsIgnoreCase(ircNick)) {
            Client.getInstance().sendMessage("IDENTIFY " + password, "NickServ");
            Toast.makeText(this, R.string.roulette_identify_sent, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.roulette_identify_needed, Toast.LENGTH_LONG).show();
        }
    }

    private void authenticate() {
        // Without an IRC nick, no token is requested: the logged-out panel is shown instead.
        String nick = Client.getInstance().getCurrentNick();
        if (nick == null || nick.isEmpty()) {
            showLoggedOutPanel();
            return;
        }

        DashboardAuthManager.getInstance().requestToken(new DashboardAuthManager.AuthCallback() {
            @Override
            public void onSuccess(String token) {
                // A screen left before the token came starts nothing.
                if (isDestroyed()) return;
                authToken = token;
                apiManager.setToken(token);
                authenticated = true;
                showLoggedInPanel();
                // The balance, round polling every 3000 ms and the leaderboard all need the token
                // just given to apiManager, so they start only here.
                refreshBalance();
                startPolling(3000);
                loadLeaderboard();
            }
            @Override
            public void onError(String message) {
                showLoggedOutPanel();
            }
        });
    }

    /**
     * Any balance failure is treated as lost authentication: polling stops, the cached dashboard
     * token is cleared and the logged-out panel returns.
     */
    private void refreshBalance() {
        apiManager.loadBalance(new RouletteApiManager.ApiCallback<RouletteApiManager.BalanceResponse>() {
            @Override
            public void onError(String message) {
                authenticated = false;
                stopPolling();
                DashboardAuthManager.getInstance().clear();
                showLoggedOutPanel();
            }
            @Override
            public void onSuccess(RouletteApiManager.BalanceResponse data) {
                // Only the yearly figure becomes the betting balance; all four figures are posted
                // on EventBus for other listeners.
                balance = data.yearly;
                balanceCard.setVisibility(View.VISIBLE);
                balanceText.setText(String.valueOf(balance));
                EventBus.getDefault().post(new BusRouletteBalanceUpdate(
                    data.yearly, data.monthly, data.weekly, data.daily));
                updateBetButton();
                if (hasBet) {
                    updateLoginPanels();
                }
            }
        });
    }

    private void startPolling(int intervalMs) {
        // Stopping first keeps a single poll loop alive even if this is called again.
        stopPolling();
        polling = true;
        // The first status fetch happens at once; later ones follow every intervalMs.
        refreshRoundStatus();
        // Reschedules itself until polling is stopped
        pollTask = new Runnable() {
            @Override
            public void run() {
                if (!polling) return;
                refreshRoundStatus();
                handler.postDelayed(this, intervalMs);
            }
        };
        handler.postDelayed(pollTask, intervalMs);
    }

    private void stopPolling() {
        polling = false;
        if (pollTask != null) {
            handler.removeCallbacks(pollTask);
            pollTask = null;
        }
    }

    /**
     * Each poll result takes one of three paths: an open round updates the bet state and
     * countdown; a closed round with a last result handles that result once; any other case shows
     * waiting with the bet form. updateBetButton runs after every path.
     */
    private void refreshRoundStatus() {
        apiManager.loadStatus(new RouletteApiManager.ApiCallback<RouletteApiManager.RouletteStatus>() {
            @Override
            public void onError(String message) {}
            @Override
            public void onSuccess(RouletteApiManager.RouletteStatus data) {
                if (data.config != null) {
                    try { payoutMultiplier = data.config.optInt("PAYOUT_MULTIPLIER", 10); } catch (Exception ignored) {}
                }
                if (data.daily != null) {
                    try {
                        int betCount = data.daily.optInt("betCount", 0);
                        // Missing config falls back to the defaults written here, so with no
                        // config the daily limits read as 20 bets and 200 points.
                        int maxBets = (data.config != null) ? data.config.optInt("DAILY_BET_LIMIT", 20) : 20;
                        int ptsSpent = data.daily.optInt("ptsSpent", 0);
                        int maxPts = (data.config != null) ? data.config.optInt("DAILY_PTS_CAP", 200) : 200;
                        statsText.setVisibility(View.VISIBLE);
                        statsText.setText(getString(R.string.roulette_stats_daily, betCount, maxBets, ptsSpent, maxPts));
                    } catch (Exception ignored) {}
                }

                if (data.active) {
                    roundState = "betting";
                    roundId = data.roundId;
                    timeLeft = data.timeRemaining;
                    roundBetCount = data.betCount;
                    myBet = data.myBet;
                    // hasBet is taken from the server on each poll, replacing the value placeBet
                    // set locally.
                    hasBet = (myBet != null);
                    updateStatusLabel();
                    refreshBetPanel();
                    if (hasBet) showActiveBet();
                    else showNewBetPanel();
                    EventBus.getDefault().post(new BusRouletteRoundUpdate(timeLeft, roundBetCount, roundState));
                } else if (data.lastResult != null) {
                    roundState = "waiting";
                    // The text is stored even when unchanged, so while a round stays closed every
                    // poll after the first finds equal text and skips handleRoundResult.
                    if (!data.lastResult.toString().equals(shownResult)) handleRoundResult(data.lastResult);
                    shownResult = data.lastResult.toString();
                    // A closed round clears the user's bet, so the bet form comes back.
                    myBet = null;
                    hasBet = false;
                    refreshBetPanel();
                } else {
                    roundState = "waiting";
                    updateStatusLabel();
                    refreshBetPanel();
                    showNewBetPanel();
                }
                updateBetButton();
            }
        });
    }

    private void handleRoundResult(JSONObject result) {
        try {
            // A missing winningNumber reads as 0: the result event is still posted and the balance
            // refreshed, but the spin and the history update below are skipped.
            int winningNumber = result.optInt("winningNumber", 0);
            int totalPot = result.optInt("totalPot", 0);

            JSONArray winners = result.optJSONArray("winners");
            boolean iWon = false;
            int winnings = 0;
            String me = currentAccount();

            // The user has won when a winners entry's account equals the current IRC nick; the
            // first match supplies the winnings.
            if (winners != null && me != null) {
                for (int i = 0; i < winners.length(); i++) {
                    JSONObject w = winners.getJSONObject(i);
                    if (me.equals(w.optString("account"))) {
                        iWon = true;
                        winnings = w.optInt("winnings", 0);
                        break;
                    }
                }
            }

            // roundId is whatever the last open-round poll stored.
            EventBus.getDefault().post(new BusRouletteResult(winningNumber, totalPot, winnings, iWon, roundId));
            refreshBalance();

            // The result panel appears before the spin starts, and roundState stays "spinning"
            // until the wheel's end callback sets it back to waiting.
            if (winningNumber > 0) {
                showResult(winningNumber, totalPot, iWon, winnings);
                roundState = "spinning";
                updateStatusLabel();
                wheel.spinTo(winningNumber);
            }

            if (winningNumber > 0) {
                recentResults.add(0, winningNumber);
                // With 15 numbers already kept, adding a 16th at the front drops the oldest from
                // the end.
                if (recentResults.size() > 15) recentResults.remove(recentResults.size() - 1);
                renderHistory();
            }
        } catch (Exception ignored) {}
    }

    private String currentAccount() {
        return Client.getInstance().getCurrentNick();
    }

    private void updateLoginPanels() {
        loggedOutPanel.setVisibility(authenticated ? View.GONE : View.VISIBLE);
        loggedInPanel.setVisibility(authenticated ? View.VISIBLE : View.GONE);
    }

    private void loadLeaderboard() {
        apiManager.loadLeaderboard(new RouletteApiManager.ApiCallback<List<RouletteApiManager.LeaderboardEntry>>() {
            @Override
            public void onError(String message) {}
            @Override
            public void onSuccess(List<RouletteApiManager.LeaderboardEntry> entries) {
                // An empty list leaves the panel unchanged; otherwise the rows are rebuilt from
                // scratch, so repeated loads do not stack.
                if (entries.isEmpty()) return;
                leaderboardPanel.setVisibility(View.VISIBLE);
                leaderboardList.removeAllViews();
                for (int i = 0; i < entries.size(); i++) {
                    RouletteApiManager.LeaderboardEntry e = entries.get(i);
                    TextView row = new TextView(RouletteActivity.this);
                    // The first three rows get their own prefixes, and later rows are numbered
                    // from 4; each row shows the account, games won over games played, and the
                    // total won.
                    String medal = i == 0 ? "\uD83E\uDD47 " : i == 1 ? "\uD83E\uDD48 " : i == 2 ? "\uD83E\uDD49 " : (i + 1) + ". ";
                    row.setText(medal + e.account + " \u00b7 " + e.gamesWon + "/" + e.gamesPlayed + " \u00b7 +" + e.totalWon);
                    row.setTextSize(13);
                    row.setTextColor(Color.parseColor("#e8dcc8"));
                    row.setPadding(0, 8, 0, 8);
                    leaderboardList.addView(row);
                }
            }
        });
    }

    /**
     * The spin result is ignored because handleRoundResult has already shown the number; this only
     * ends the spinning state.
     */
    private void onSpinFinished(int spinResult) {
        roundState = "waiting";
        updateStatusLabel();
    }

    private void updateStatusLabel() {
        switch (roundState) {
            case "betting":
                statusText.setText(getString(R.string.roulette_round_open));
                statusBar.setBackgroundResource(R.drawable.roulette_status_betting);
                // The countdown appears only when time is left; at 0 it keeps whatever visibility
                // it had before.
                if (timeLeft > 0) {
                    countdownText.setVisibility(View.VISIBLE);
                    countdownText.setText(getString(R.string.roulette_closes_in, timeLeft));
                }
                break;
            case "spinning":
                statusText.setText(getString(R.string.roulette_spinning));
                statusBar.setBackgroundColor(0xFFC9A84C);
                countdownText.setVisibility(View.GONE);
                break;
            default:
                statusText.setText(getString(R.string.roulette_waiting));
                statusBar.setBackgroundColor(0xFF555555);
                countdownText.setVisibility(View.GONE);
                break;
        }
    }

    private void showNewBetPanel() {
        activeBetPanel.setVisibility(View.GONE);
        newBetPanel.setVisibility(View.VISIBLE);
        newBetButtonsPanel.setVisibility(View.VISIBLE);
    }

    private void showActiveBet() {
        activeBetPanel.setVisibility(View.VISIBLE);
        newBetPanel.setVisibility(View.GONE);
        newBetButtonsPanel.setVisibility(View.GONE);
        try {
            // optInt yields 0 for a missing field.
            int num = myBet.optInt("number");
            int amt = myBet.optInt("amount");
            TextView t = findViewById(R.id.betDetailsText);
            t.setText(getString(R.string.roulette_your_bet, num, amt));
        } catch (Exception ignored) {}
    }

    private void showResult(int number, int totalPot, boolean isMyWin, int winnings) {
        resultPanel.setVisibility(View.VISIBLE);
        winText.setText(getString(R.string.roulette_win_result, totalPot));

        // A message appears only for a win or when the user had a bet; otherwise only the pot line
        // changes.
        if (isMyWin) {
            resultText.setVisibility(View.VISIBLE);
            resultText.setText("\uD83C\uDF89 HAI VINTO! +" + winnings + " pts!");
            resultText.setBackgroundColor(0x262ECC71);
            resultText.setTextColor(0xFF2ECC71);
        } else if (hasBet) {
            resultText.setVisibility(View.VISIBLE);
            resultText.setText("\uD83D\uDE14 Numero: " + number + ". Non hai vinto.");
            resultText.setBackgroundColor(0x26E74C3C);
            resultText.setTextColor(0xFFE74C3C);
        }

        // The panels hide themselves 8000 ms later through the main-thread handler.
        handler.postDelayed(() -> hideResultPanels(), 8000);
    }

    private void hideResultPanels() {
        resultText.setVisibility(View.GONE);
        resultPanel.setVisibility(View.GONE);
    }

    private void renderHistory() {
        // Every ball is rebuilt from recentResults on each call, so the row always follows the
        // list's order.
        if (recentResults.isEmpty()) return;
        historyPanel.setVisibility(View.VISIBLE);
        historyLayout.removeAllViews();
        for (Object r : recentResults) {
            int num = (int)r;
            TextView histBall = new TextView(this);
            histBall.setText(String.valueOf(num));
            histBall.setGravity(Gravity.CENTER);
            histBall.setTextSize(13);
            histBall.setTextColor(Color.parseColor("#c9a84c"));
            int size = (int)(32 * getResources().getDisplayMetrics().density);
            histBall.setWidth(size);
            histBall.setHeight(size);
            histBall.setBackgroundResource(R.drawable.selector_roulette_number);

            int m = (int)(3 * getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(size, size);
            p.setMargins(0, 0, m, 0);
            histBall.setLayoutParams(p);
            historyLayout.addView(histBall);
        }
    }

    private void refreshBetPanel() {
        // Chooses between the active-bet and new-bet views from hasBet, then recomputes the
        // button.
        if (hasBet) showActiveBet();
        else showNewBetPanel();
        updateBetButton();
    }
}
