/*
 * Runs a matchmaking search screen. The user's gender and age come from the chat realname or from
 * on-screen inputs, a token is requested, and the search is queued through RadarApiManager. The
 * match status is then polled until a match, an expiry or a cancel. The String currentState ties
 * these steps together: setState shows the panel that matches it and hides the rest, and the async
 * callbacks check it or the polling flag so they can drop answers that arrive after a cancel. The
 * poll, expiry and reveal timers all run on one main-looper Handler, and matches and expiries are
 * posted to the default EventBus.
 */
package net.ralbero.mchat.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.ralbero.mchat.PreferenceArchive;
import net.ralbero.mchat.R;
import net.ralbero.mchat.irc.Client;
import net.ralbero.mchat.util.DashboardAuthManager;
import net.ralbero.mchat.util.RadarApiManager;

public class RadarActivity extends AppCompatActivity {

  private View viewIdle;
  private View viewAuthenticating;
  private View viewSearching;
  private View viewMatched;
  private View viewMatchPreview;
  /**
   * Holds "idle", "authenticating", "searching", "matched" or "match_preview", and is changed only
   * through setState.
   */
  private String currentState = "idle";

  private Handler handler;
  private Runnable pollRunnable;
  private Runnable expiryRunnable;

  private TextView genderBadge;
  private TextView ageBadge;
  private android.widget.Spinner profileGenderSpinner;

  private android.widget.TextView statusText;

  private android.widget.TextView tabAmici;
  private android.widget.TextView tabGoodVibes;
  private android.widget.TextView tabDivertimento;

  /**
   * Stays empty unless loadProfileInfo takes a gender from the realname; while it is empty,
   * readGenderSelection falls back to the spinner.
   */
  private String selectedGender = "";
  private String selectedCategory = "amici";
  /**
   * Is 0 until the realname gives an age in 2..99; readAge uses it whenever it is at least 2.
   */
  private int age;
  /**
   * Is null until the first token arrives; while it is null, cancelSearch skips the leave request.
   */
  private String authToken;
  /**
   * searchStartTime is in milliseconds and searchTimeoutSeconds is in seconds; the expiry runnable
   * compares the two.
   */
  private long searchStartTime;
  private int searchTimeoutSeconds;
  /**
   * Gates the poll loop and late poll answers; stopPolling clears it.
   */
  private boolean polling;

  // match info
  private String matchNick;
  /**
   * handleMatch stores these so that acceptMatch and the chat button can reuse them after a
   * preview.
   */
  private String matchGender;
  private int matchAge;
  private String matchCategory;
  private boolean matchPreview;

  /**
   * Joins the gender label and the age, skipping whichever is empty or not positive: ("F", 30)
   * gives the female label + ", 30 anni", ("", 30) gives "30 anni", and ("", 0) gives "". gender
   * must not be null because isEmpty is called on it.
   */
  private String formatMatchInfo(String gender, int age) {
    StringBuilder sb = new StringBuilder();
    if (!gender.isEmpty()) {
      sb.append(genderLabel(gender));
    }
    if (age > 0) {
      if (sb.length() > 0) sb.append(", ");
      sb.append(age).append(" anni");
    }
    return sb.toString();
  }

  /**
   * Any key other than the three tab keys is shown as it is.
   */
  private String categoryLabel(String cat) {
    if ("amici".equals(cat)) return getString(R.string.radar_tab_amici);
    if ("good_vibes".equals(cat)) return getString(R.string.radar_tab_good_vibes);
    if ("divertimento".equals(cat)) return getString(R.string.radar_tab_divertimento);
    return cat;
  }

  private void showMatchInfo(String nick, String gender, int age, String category) {
    matchNameText.setText(nick);
    String info = formatMatchInfo(gender, age);
    matchInfoText.setText(info);
    matchCategoryText.setText(categoryLabel(category));
  }

  /**
   * Returns to idle, then starts over after 150 ms, so the new attempt repeats validation and the
   * token request.
   */
  private void retrySearch() {
    setState("idle");
    handler.postDelayed(() -> startSearch(), 150);
  }

  /**
   * Sets up two runnables. The poll runs at once and then every 3000 ms while polling holds. The
   * expiry check is posted once, at the timeout: with a ttl of 600 it fires after 600000 ms, and
   * if at least 600 s have passed since searchStartTime it stops polling, goes idle and posts the
   * expiry event.
   */
  private void startPolling() {
    polling = true;
    pollRunnable = new Runnable() {
      @Override
      public void run() {
        if (!polling) return;
        pollStatus();
        if (polling) handler.postDelayed(this, 3000);
      }
    };
    handler.post(pollRunnable);

    // expiry check
    expiryRunnable = new Runnable() {
      @Override
      public void run() {
        if (!polling || searchStartTime == 0) return;
        long elapsed = (System.currentTimeMillis() - searchStartTime) / 1000;
        if (elapsed >= searchTimeoutSeconds) {
          stopPolling();
          setState("idle");
          net.ralbero.mchat.irc.events.BusRadarSearchExpired event = new net.ralbero.mchat.irc.events.BusRadarSearchExpired();
          org.greenrobot.eventbus.EventBus.getDefault().post(event);
        }
      }
    };
    // The 1000L keeps the multiplication in long arithmetic.
    handler.postDelayed(expiryRunnable, searchTimeoutSeconds * 1000L);
  }

  /**
   * A failed check only shows the message; the state stays where it was.
   */
  private void startSearch() {
    statusText.setVisibility(android.view.View.GONE);
    String gender = readGenderSelection();
    int age = readAge();

    if (gender.isEmpty()) {
      statusText.setText(R.string.radar_validation_gender);
      statusText.setVisibility(android.view.View.VISIBLE);
      return;
    }
    // Ages below 18 are rejected here, even though loadProfileInfo accepts realname ages from 2.
    if (age < 18) {
      statusText.setText(R.string.radar_validation_age);
      statusText.setVisibility(android.view.View.VISIBLE);
      return;
    }

    // The state is set before the token request so that the callback can tell whether the search
    // was cancelled in the meantime.
    setState("authenticating");
    DashboardAuthManager.getInstance().requestToken(
      new net.ralbero.mchat.util.DashboardAuthManager.AuthCallback() {
        @Override
        public void onSuccess(String token) {
          // The token is kept for the later poll and cancel calls. A search cancelled meanwhile
          // (back or cancel) is not queued.
          authToken = token;
          if ("authenticating".equals(currentState)) enqueueSearch(gender, age);
        }

        @Override
        public void onError(String error) {
          setState("idle");
          statusText.setText(R.string.radar_error_auth);
          statusText.setVisibility(android.view.View.VISIBLE);
        }
      }
    );
  }

  /**
   * Clears the flag first so that a poll already running does not post itself again; it then
   * removes any pending runnables, and a second call changes nothing.
   */
  private void stopPolling() {
    polling = false;
    if (pollRunnable != null) {
      handler.removeCallbacks(pollRunnable);
      pollRunnable = null;
    }
    if (expiryRunnable != null) {
      handler.removeCallbacks(expiryRunnable);
      expiryRunnable = null;
    }
  }

  /**
   * The leave request is sent and its outcome is ignored; the screen goes idle at once without
   * waiting for it.
   */
  private void cancelSearch() {
    if (authToken != null) {
      RadarApiManager api = new RadarApiManager();
      api.setToken(authToken);
      api.leaveQueueAsync(selectedCategory, new RadarApiManager.ApiCallback<Boolean>() {
        @Override
        public void onSuccess(Boolean result) {}

        @Override
        public void onError(String error) {}
      });
    }
    stopPolling();
    setState("idle");
  }

  /**
   * Builds a new RadarApiManager with the current token for each request. Statuses other than
   * matched, expired or not_in_queue leave the loop running, and errors are ignored so the next
   * tick simply tries again.
   */
  private void pollStatus() {
    RadarApiManager api = new RadarApiManager();
    api.setToken(authToken);
    api.checkMatchAsync(new RadarApiManager.ApiCallback<RadarApiManager.MatchResponse>() {
      @Override
      public void onSuccess(RadarApiManager.MatchResponse result) {
        // A search stopped while this request was out takes no answer.
        if (!polling) return;
        if ("matched".equals(result.status)) {
          stopPolling();
          handleMatch(result.nick, result.matchedGender, result.matchedAge, result.intent, result.premium);
        } else if ("expired".equals(result.status)
            || "not_in_queue".equals(result.status)) {
          stopPolling();
          setState("idle");
          net.ralbero.mchat.irc.events.BusRadarSearchExpired event = new net.ralbero.mchat.irc.events.BusRadarSearchExpired();
          org.greenrobot.eventbus.EventBus.getDefault().post(event);
        }
      }

      @Override
      public void onError(String error) {}
    });
  }

  /**
   * Without a current nick it returns before touching the badges or inputs, which then stay as the
   * layout declares them.
   */
  private void loadProfileInfo() {
    String myNick = Client.getInstance().getCurrentNick();
    if (myNick == null) return;

    String rawReal = Client.getInstance().getRealname();
    net.ralbero.mchat.util.RealnameParser.ParsedRealname parsed =
      net.ralbero.mchat.util.RealnameParser.parse(rawReal != null ? rawReal : "");

    String realGender = "";
    int realAge = 0;
    if (parsed != null) {
      if (parsed.gender != null) {
        realGender = String.valueOf(parsed.gender);
      }
      if (parsed.age != null) {
        realAge = parsed.age;
      }
    }

    // "U" and "N" are kept out of this branch; any other code gets a badge, and codes other than M
    // and F get the unknown background.
    if (!realGender.isEmpty() && !"U".equals(realGender) && !"N".equals(realGender)) {
      selectedGender = realGender;
      genderBadge.setVisibility(android.view.View.VISIBLE);
      genderBadge.setText(genderLabel(realGender));
      if ("M".equals(realGender)) {
        genderBadge.setBackgroundResource(R.drawable.badge_gender_m);
      } else if ("F".equals(realGender)) {
        genderBadge.setBackgroundResource(R.drawable.badge_gender_f);
      } else {
        genderBadge.setBackgroundResource(R.drawable.badge_gender_unknown);
      }
    } else if ("N".equals(realGender)) {
      // "N" is stored as "ALTRO" so that genderLabel and the server receive that value.
      selectedGender = "ALTRO";
      genderBadge.setVisibility(android.view.View.VISIBLE);
      genderBadge.setText("Non binario");
      genderBadge.setBackgroundResource(R.drawable.badge_gender_unknown);
    } else {
      // dropdown
      setupGenderSpinner(selectedGender.isEmpty()
        ? PreferenceArchive.getInstance().getGender(this) : "");
    }

    // Ages outside 2..99, including the 0 left when the realname has no age, make the user type
    // the age.
    if (realAge >= 2 && realAge <= 99) {
      age = realAge;
      ageBadge.setVisibility(android.view.View.VISIBLE);
      ageBadge.setText(String.valueOf(realAge));
    } else {
      ageInput.setVisibility(android.view.View.VISIBLE);
    }
  }

  /**
   * Reads the target gender from the values array at the spinner's position and splits the
   * age-range value on "-": a value such as "25-34" gives 25 and 34. Each value needs exactly two
   * numeric parts, or the parse throws.
   */
  private void enqueueSearch(String gender, int age) {
    String targetStr = getResources().getStringArray(R.array.radar_target_gender_values)
      [targetGenderSpinner.getSelectedItemPosition()];
    String[] parts = getResources().getStringArray(R.array.radar_age_range_values)
      [ageRangeSpinner.getSelectedItemPosition()].split("-");
    int minAge = Integer.parseInt(parts[0]);
    int maxAge = Integer.parseInt(parts[1]);

    RadarApiManager api = new RadarApiManager();
    api.setToken(authToken);
    api.joinQueueAsync(
      gender,
      targetStr,
      age,
      minAge,
      maxAge,
      selectedCategory,
      new RadarApiManager.ApiCallback<RadarApiManager.QueueResponse>() {
        @Override
        public void onSuccess(RadarApiManager.QueueResponse result) {
          // Cancelled while the join was out: cancelSearch has asked to leave the queue.
          if (!"authenticating".equals(currentState)) return;
          if (result.error != null) {
            // An error containing "già" or "already" is taken to mean the user is already queued,
            // so searching resumes with a 900 s timeout and no preview instead of showing the
            // error.
            if (result.error.toLowerCase().contains("già")
                || result.error.toLowerCase().contains("already")) {
              searchTimeoutSeconds = 900;
              matchPreview = false;
              searchStartTime = System.currentTimeMillis();
              polling = true;
              setState("searching");
              startPolling();
              return;
            }
            setState("idle");
            statusText.setText(result.error);
            statusText.setVisibility(android.view.View.VISIBLE);
            return;
          }

          // A match returned by the join itself skips polling altogether.
          if ("matched".equals(result.status)) {
            handleMatch(result.nick, result.matchedGender, result.matchedAge, result.intent, result.premium);
          } else {
            // The ttl, in seconds, drives the expiry check, and the premium flag is recorded as
            // matchPreview.
            searchTimeoutSeconds = result.ttl;
            matchPreview = result.premium;
            searchStartTime = System.currentTimeMillis();
            setState("searching");
            startPolling();
          }
        }

        @Override
        public void onError(String error) {
          setState("idle");
          statusText.setText(R.string.radar_error_network);
          statusText.setVisibility(android.view.View.VISIBLE);
        }
      }
    );
  }

  /**
   * The event is built from the stored match fields, so handleMatch must have filled them first.
   */
  private void postMatchFound(boolean isPreview) {
    net.ralbero.mchat.irc.events.BusRadarMatchFound event =
      new net.ralbero.mchat.irc.events.BusRadarMatchFound(
        matchNick, matchGender, matchAge, matchCategory);
    org.greenrobot.eventbus.EventBus.getDefault().post(event);
  }

  private void setupCategoryTabs() {
    tabAmici = findViewById(R.id.radarTabAmici);
    tabGoodVibes = findViewById(R.id.radarTabGoodVibes);
    tabDivertimento = findViewById(R.id.radarTabDivertimento);
    tabAmici.setOnClickListener(v -> selectCategory("amici"));
    tabGoodVibes.setOnClickListener(v -> selectCategory("good_vibes"));
    tabDivertimento.setOnClickListener(v -> selectCategory("divertimento"));
    selectCategory("amici");
  }

  /**
   * The selected tab gets the selected background and white text, while the others get the
   * unselected background and their own colour. enqueueSearch and cancelSearch both read
   * selectedCategory.
   */
  private void selectCategory(String category) {
    selectedCategory = category;
    tabAmici.setBackgroundResource("amici".equals(category)
      ? R.drawable.bg_radar_tab_selected : R.drawable.bg_radar_tab_unselected);
    tabAmici.setTextColor("amici".equals(category) ? 0xFFFFFFFF : 0xFF16A34A);
    tabGoodVibes.setBackgroundResource("good_vibes".equals(category)
      ? R.drawable.bg_radar_tab_selected : R.drawable.bg_radar_tab_unselected);
    tabGoodVibes.setTextColor("good_vibes".equals(category) ? 0xFFFFFFFF : 0xFFD97706);
    tabDivertimento.setBackgroundResource("divertimento".equals(category)
      ? R.drawable.bg_radar_tab_selected : R.drawable.bg_radar_tab_unselected);
    tabDivertimento.setTextColor("divertimento".equals(category) ? 0xFFFFFFFF : 0xFFDB2777);
  }

  /**
   * Every one of the five panels is toggled on each call, so a state outside the five hides all of
   * them.
   */
  private void setState(String state) {
    currentState = state;
    viewIdle.setVisibility("idle".equals(state) ? android.view.View.VISIBLE : android.view.View.GONE);
    viewAuthenticating.setVisibility(
      "authenticating".equals(currentState) ? android.view.View.VISIBLE : android.view.View.GONE);
    viewSearching.setVisibility(
      "searching".equals(currentState) ? android.view.View.VISIBLE : android.view.View.GONE);
    viewMatched.setVisibility(
      "matched".equals(currentState) ? android.view.View.VISIBLE : android.view.View.GONE);
    viewMatchPreview.setVisibility(
      "match_preview".equals(currentState) ? android.view.View.VISIBLE : android.view.View.GONE);
  }

  /**
   * Position 1 is chosen for "M", 2 for "F" and 0 for anything else; readGenderSelection reads
   * position 0 as no choice.
   */
  private void setupGenderSpinner(String prefilled) {
    profileGenderSpinner.setVisibility(android.view.View.VISIBLE);
    android.widget.ArrayAdapter<CharSequence> adapter =
      android.widget.ArrayAdapter.createFromResource(
        this,
        R.array.radar_profile_gender_options,
        android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    profileGenderSpinner.setAdapter(adapter);
    if ("M".equals(prefilled)) {
      profileGenderSpinner.setSelection(1);
    } else if ("F".equals(prefilled)) {
      profileGenderSpinner.setSelection(2);
    } else {
      profileGenderSpinner.setSelection(0);
    }
  }

  private void setupSpinners() {
    android.widget.ArrayAdapter<CharSequence> targetAdapter =
      android.widget.ArrayAdapter.createFromResource(
        this,
        R.array.radar_target_gender_options,
        android.R.layout.simple_spinner_item);
    targetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    targetGenderSpinner.setAdapter(targetAdapter);

    android.widget.ArrayAdapter<CharSequence> ageRangeAdapter =
      android.widget.ArrayAdapter.createFromResource(
        this,
        R.array.radar_age_range_options,
        android.R.layout.simple_spinner_item);
    ageRangeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    ageRangeSpinner.setAdapter(ageRangeAdapter);
  }

  // views
  private android.widget.Spinner targetGenderSpinner;
  private android.widget.Spinner ageRangeSpinner;

  // inputs
  private String readGenderSelection() {
    if (!selectedGender.isEmpty()) return selectedGender;
    if (profileGenderSpinner.getVisibility() == android.view.View.VISIBLE) {
      int pos = profileGenderSpinner.getSelectedItemPosition();
      if (pos > 0) {
        String[] values = getResources().getStringArray(R.array.radar_target_gender_values);
        return values[pos - 1];
      }
    }
    return "";
  }

  /**
   * Empty or unparsable text gives 0, which startSearch then rejects.
   */
  private int readAge() {
    if (age >= 2) return age;
    if (ageInput.getVisibility() == android.view.View.VISIBLE) {
      try {
        return Integer.parseInt(ageInput.getText().toString());
      } catch (Exception e) {
        return 0;
      }
    }
    return 0;
  }

  /**
   * Unknown codes are returned as they are.
   */
  private String genderLabel(String gender) {
    if ("M".equals(gender)) return getString(R.string.radar_gender_male);
    if ("F".equals(gender)) return getString(R.string.radar_gender_female);
    if ("ALTRO".equals(gender)) return getString(R.string.radar_gender_other);
    return gender;
  }

  private android.widget.EditText ageInput;

  // buttons
  private android.widget.Button startButton;
  private android.widget.Button cancelButton;
  private android.widget.Button retryButton;
  private android.widget.Button acceptButton;
  private android.widget.TextView matchNameText;
  private android.widget.TextView matchInfoText;
  private android.widget.TextView matchCategoryText;

  /**
   * The handler is created first, and every view is bound before setupSpinners, setupCategoryTabs
   * and loadProfileInfo, which use those views.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handler = new Handler(Looper.getMainLooper());
    setContentView(R.layout.activity_radar);
    androidx.appcompat.widget.Toolbar tb = findViewById(R.id.tb);
    setSupportActionBar(tb);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    viewIdle = findViewById(R.id.viewIdle);
    viewAuthenticating = findViewById(R.id.viewAuthenticating);
    viewSearching = findViewById(R.id.viewSearching);
    viewMatched = findViewById(R.id.viewMatched);
    viewMatchPreview = findViewById(R.id.viewMatchPreview);
    genderBadge = findViewById(R.id.genderBadge);
    ageBadge = findViewById(R.id.ageBadge);
    profileGenderSpinner = findViewById(R.id.profileGenderSpinner);
    targetGenderSpinner = findViewById(R.id.targetGenderSpinner);
    ageRangeSpinner = findViewById(R.id.ageRangeSpinner);
    ageInput = findViewById(R.id.ageInput);
    startButton = findViewById(R.id.startButton);
    cancelButton = findViewById(R.id.cancelButton);
    statusText = findViewById(R.id.statusText);
    matchNameText = findViewById(R.id.matchName);
    matchInfoText = findViewById(R.id.matchInfo);
    matchCategoryText = findViewById(R.id.matchCategory);
    retryButton = findViewById(R.id.retryButton);
    acceptButton = findViewById(R.id.acceptButton);
    setupSpinners();
    setupCategoryTabs();
    loadProfileInfo();
    startButton.setOnClickListener(this::onStartClick);
    cancelButton.setOnClickListener(this::onCancelClick);
    retryButton.setOnClickListener(this::onRetryClick);
    acceptButton.setOnClickListener(this::onAcceptClick);
    findViewById(R.id.chatButton).setOnClickListener(this::onChatClick);
  }

  private void onStartClick(android.view.View v) { startSearch(); }
  private void onCancelClick(android.view.View v) { cancelSearch(); }
  private void onRetryClick(android.view.View v) { retrySearch(); }
  private void onAcceptClick(android.view.View v) { acceptMatch(); }
  /**
   * Opens the chat with the match nick, using CLEAR_TOP and SINGLE_TOP so an existing chat screen
   * is reused; the screen finishes even when there is no match.
   */
  private void onChatClick(android.view.View v) {
    if (matchNick != null) {
      android.content.Intent intent = new android.content.Intent(this, mChatView.class);
      intent.putExtra("radar_match_nick", matchNick);
      intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
          | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(intent);
    }
    finish();
  }

  /**
   * Turns a preview into a full match using the stored fields and posts the match event.
   */
  private void acceptMatch() {
    setState("matched");
    showMatchInfo(matchNick, matchGender, matchAge, matchCategory);
    postMatchFound(false);
  }

  /**
   * A preview shows a teaser first and posts nothing; a full match shows the details and posts the
   * event at once.
   */
  private void handleMatch(String nick, String gender, int age, String category, boolean isPreview) {
    this.matchNick = nick;
    this.matchGender = gender;
    this.matchAge = age;
    this.matchCategory = category;
    this.matchPreview = isPreview;
    if (isPreview) {
      setState("match_preview");
      showPreview(nick, gender, age);
    } else {
      setState("matched");
      showMatchInfo(nick, gender, age, category);
      postMatchFound(false);
    }
  }

  /**
   * Hides the result parts and reveals them 1000 ms later through the handler.
   */
  private void showPreview(String nick, String gender, int age) {
    android.view.View body = findViewById(R.id.previewBody);
    body.setVisibility(android.view.View.VISIBLE);
    findViewById(R.id.previewResult).setVisibility(android.view.View.GONE);
    findViewById(R.id.previewNick).setVisibility(android.view.View.GONE);
    findViewById(R.id.previewInfo).setVisibility(android.view.View.GONE);
    findViewById(R.id.previewActions).setVisibility(android.view.View.GONE);
    // reveal after 1000ms
    handler.postDelayed(() -> revealMatch(body, nick, gender, age), 1000);
  }

  private void revealMatch(android.view.View previewBody, String nick, String gender, int age) {
    previewBody.setVisibility(android.view.View.GONE);
    findViewById(R.id.previewResult).setVisibility(android.view.View.VISIBLE);
    android.widget.TextView nameV = findViewById(R.id.previewNick);
    nameV.setVisibility(android.view.View.VISIBLE);
    nameV.setText(nick);
    android.widget.TextView infoV = findViewById(R.id.previewInfo);
    infoV.setVisibility(android.view.View.VISIBLE);
    infoV.setText(formatMatchInfo(gender, age));
    findViewById(R.id.previewActions).setVisibility(android.view.View.VISIBLE);
  }

  @Override
  public boolean onSupportNavigateUp() {
    onBackPressed();
    return true;
  }

  /**
   * While a search is being authenticated or is running, back cancels it instead of leaving the
   * screen.
   */
  @Override
  public void onBackPressed() {
    if (currentState.equals("searching") || currentState.equals("authenticating")) {
      cancelSearch();
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Stops the poll and expiry runnables so they do not run after the screen is gone.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    stopPolling();
  }

}
