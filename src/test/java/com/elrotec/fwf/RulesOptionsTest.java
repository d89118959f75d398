/*
 * Checks the Rules pager and two entries of Options. The rules test walks forward to the last page
 * and back to the first, checking the title, the text and the piece summary at both ends and on
 * the third page. The options tests pick preferences by their position in the list: one chooses
 * French and the other opens the about dialog.
 */
package com.elrotec.fwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RulesOptionsTest
{
	@Test
	public void rulesPageThroughTextAndSummary()
	{
		Rules rules = Robolectric.buildActivity(Rules.class).setup().get();
		Button previous = (Button) rules.findViewById(R.id.btnPreviousRule);
		Button next = (Button) rules.findViewById(R.id.btnNextRule);
		TextView title = (TextView) rules.findViewById(R.id.txtRuleTitle);
		TextView text = (TextView) rules.findViewById(R.id.txtRules);
		View summary = rules.findViewById(R.id.pieces_summary);
		String[] titles = rules.getResources().getStringArray(R.array.rules_titles);

		// On the first page, previous is hidden, the first-page title shows, the text is italic
		// and the summary is hidden.
		assertEquals(View.INVISIBLE, previous.getVisibility());
		assertEquals(View.VISIBLE, rules.findViewById(R.id.txtRuleFirstTitle).getVisibility());
		assertEquals(titles[0], title.getText().toString());
		assertEquals(Typeface.ITALIC, text.getTypeface().getStyle());
		assertEquals(View.GONE, summary.getVisibility());

		// Two presses reach the third page (index 2), where the pieces summary takes the place of
		// the text.
		next.performClick();
		next.performClick();
		assertEquals(titles[2], title.getText().toString());
		assertEquals(View.GONE, text.getVisibility());
		assertEquals(View.VISIBLE, summary.getVisibility());
		assertEquals(rules.getString(R.string.unit_desc_12),
			((TextView) summary.findViewById(R.id.txtUnitDescription12)).getText().toString());

		// Next is hidden on the last page, which shows the text again.
		while (next.getVisibility() == View.VISIBLE)
			next.performClick();
		assertEquals(titles[titles.length - 1], title.getText().toString());
		assertEquals(View.VISIBLE, text.getVisibility());

		// titles.length - 1 presses lead back from the last page to the first.
		for (int i = 1; i < titles.length; i++)
			previous.performClick();
		assertEquals(titles[0], title.getText().toString());
		assertEquals(View.INVISIBLE, previous.getVisibility());
	}

	@Test
	public void frenchChosenInOptionsShowsTheMenuInFrench()
	{
		Options options = Robolectric.buildActivity(Options.class).setup().get();
		// Item 3 opens the language choice. Its item 1 stores "fr", as the next assertion shows.
		options.getListView().performItemClick(null, 3, 0);
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		choice.getListView().performItemClick(null, 1, 0);
		// The preference closes its dialog through a post to the dialog's window, which Robolectric does not run.
		choice.dismiss();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("fr", PreferenceManager.getDefaultSharedPreferences(options).getString("Language", ""));
		// Saving a language makes Options finish and start itself again.
		assertTrue(options.isFinishing());
		assertEquals(Options.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());

		// A menu created afterwards uses the French strings.
		FantasyWarfare menu = Robolectric.buildActivity(FantasyWarfare.class).setup().get();
		assertEquals("En ligne", ((Button) menu.findViewById(R.id.btnOnline)).getText().toString());
		assertEquals("Règles", ((Button) menu.findViewById(R.id.btnRules)).getText().toString());
	}

	@Test
	public void aboutShowsTheVersion()
	{
		Options options = Robolectric.buildActivity(Options.class).setup().get();
		assertEquals("Fantasy Warfare v1.0", options.findPreference("About").getSummary().toString());
		// Item 4 opens the about dialog, which shows the same text as the preference summary. Its
		// positive button closes it once the main looper runs.
		options.getListView().performItemClick(null, 4, 0);
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("Fantasy Warfare v1.0", ((TextView) about.findViewById(R.id.txtAbout01)).getText().toString());
		about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!about.isShowing());
	}
}
