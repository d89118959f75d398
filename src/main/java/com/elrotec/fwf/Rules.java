/*
 * Pages through rule texts loaded from string-array resources on a fullscreen screen, showing one
 * title and one text per page. onCreate loads both arrays and shows the first entry. onClick moves
 * a one-based page counter with the previous and next buttons, then restyles the page. Page 1 gets
 * the first-page heading and italic text, each end hides its button, and page 3 shows an inflated
 * piece summary in place of the text.
 */
package com.elrotec.fwf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Rules extends Activity implements OnClickListener
{    
	private TextView txtRuleFirstTitle;
	private TextView txtRuleTitle;
	private TextView txtRule;
	private Button btnPreviousRule;
	private Button btnNextRule;
	private String[] rules_titles;
	private String[] rules;
	private View pieceSummary;
	
	/**
	 * One-based page number. Entry currentPage-1 of both arrays is shown, so the titles array and
	 * the texts array are paired by position.
	 */
	int currentPage=1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The no-title feature has to be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	
		setContentView(R.layout.rules);		
		
		txtRuleFirstTitle = (TextView)findViewById(R.id.txtRuleFirstTitle);
		txtRuleTitle = (TextView)findViewById(R.id.txtRuleTitle);
		txtRule = (TextView)findViewById(R.id.txtRules);
		
		btnPreviousRule = (Button)findViewById(R.id.btnPreviousRule);
		btnPreviousRule.setOnClickListener(this);
		btnNextRule = (Button)findViewById(R.id.btnNextRule);
		btnNextRule.setOnClickListener(this);	
		
		// The screen opens on page 1, so there is no earlier page to go back to.
		btnPreviousRule.setVisibility(View.INVISIBLE);		
		
		rules_titles = getResources().getStringArray(R.array.rules_titles);
		rules = getResources().getStringArray(R.array.rules);
		
		txtRule.setMovementMethod(new ScrollingMovementMethod());
		
		txtRuleTitle.setText(rules_titles[0]);
		txtRule.setText(rules[0]);
		// Italic matches what onClick sets for page 1; later pages switch to normal.
		txtRule.setTypeface(null, Typeface.ITALIC);		
		
		LayoutInflater factory = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pieceSummary = factory.inflate(R.layout.pieces_summary, (ViewGroup)findViewById(R.id.pieces_summary));
	
		// Stays hidden and is swapped in for the rule text only on page 3.
		pieceSummary.setVisibility(View.GONE);
		
		LinearLayout ll = (LinearLayout)findViewById(R.id.rulesLayout);
		
		ll.addView(pieceSummary);
	}

	@Override
	public void onClick(View v) 
	{		
		if(v == btnPreviousRule)
		{
			currentPage--;
		}
		else if(v == btnNextRule)
		{
			currentPage++;			
		}		
		
		if (currentPage == 1)
		{
			btnPreviousRule.setVisibility(View.INVISIBLE);			
			txtRuleFirstTitle.setVisibility(View.VISIBLE);
			txtRule.setTypeface(null, Typeface.ITALIC);		
		}
		else
		{
			btnPreviousRule.setVisibility(View.VISIBLE);			
			txtRuleFirstTitle.setVisibility(View.GONE);
			txtRule.setTypeface(null, Typeface.NORMAL);		
		}
		
		// With 6 titles, reaching page 6 hides next, so the counter cannot pass the last entry;
		// hiding previous on page 1 guards the lower end the same way.
		if(currentPage == rules_titles.length)
		{
			btnNextRule.setVisibility(View.INVISIBLE);
		}
		else
		{
			btnNextRule.setVisibility(View.VISIBLE);
		}
			
		// Piece summary
		if(currentPage == 3)
		{
			txtRule.setVisibility(View.GONE);
			pieceSummary.setVisibility(View.VISIBLE);
		}
		else
		{
			txtRule.setVisibility(View.VISIBLE);
			pieceSummary.setVisibility(View.GONE);
		}
		
		txtRuleTitle.setText(rules_titles[currentPage-1]);
		txtRule.setText(rules[currentPage-1]);
	}
}
