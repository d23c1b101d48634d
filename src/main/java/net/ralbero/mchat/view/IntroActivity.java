/*
 * Builds a three-slide introduction with the AppIntro2 library. Each slide pairs a title and
 * message string resource with an icon and its own background color. Slides fade between each
 * other, the progress button is shown, and swiping is left enabled. Pressing done just closes the
 * activity, while next and slide changes need no extra handling.
 */
package net.ralbero.mchat.view;

import android.graphics.Color;
import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntroFragment;

import net.ralbero.mchat.R;

public class IntroActivity extends AppIntro2 {

  @Override
  public void init(Bundle savedInstanceState) {
    String title = getString(R.string.bouncer_show_title);
    String msg = getString(R.string.bouncer_show_msg);
    int img = R.mipmap.ic_launcher;
    AppIntroFragment af = AppIntroFragment.newInstance(title, msg, img, Color.parseColor("#004D40"));
    super.addSlide(af);

    title = getString(R.string.prefs_title);
    msg = getString(R.string.prefs_msg);
    img = android.R.drawable.ic_menu_preferences;
    af = AppIntroFragment.newInstance(title, msg, img, Color.parseColor("#673AB7"));
    super.addSlide(af);

    title = getString(R.string.ctxmenu_title);
    msg = getString(R.string.ctxmenu_msg);
    img = R.drawable.context_menustock_group;
    af = AppIntroFragment.newInstance(title, msg, img, Color.parseColor("#3F51B5"));
    super.addSlide(af);

    super.setFadeAnimation();

    super.setProgressButtonEnabled(true);

    // Passing false leaves swiping between slides enabled.
    super.setSwipeLock(false);
  }

  @Override
  public void onDonePressed() {
    // Closing the activity returns to the screen that launched it.
    finish();
  }

  @Override
  public void onNextPressed() {
  }

  @Override
  public void onSlideChanged() {
  }
}
