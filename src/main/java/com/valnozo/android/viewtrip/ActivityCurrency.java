/*
 * Converts an amount between two currencies using rates from the app's currency JSON, falling back
 * to bundled data and warning the user when none is available. configureElements loads the data,
 * picks the default from and to currencies, builds the picker list and wires the amount field and
 * buttons. selectedFrom and selectedTo index the currencies array and are shared by the picker,
 * the swap button, the flag and code labels and calculate. Every change to the amount or either
 * selection ends in checkAndCalculate, which parses the amount and redraws the result.
 */
package com.valnozo.android.viewtrip;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCurrency extends ManticActivity
{
	private static final String TAG = "ActivityCurrency";
	
	private EditText amountField;
	private LinearLayout fromButton;
	private ImageView fromImage;
	private TextView fromLabel;
	private LinearLayout toButton;
	private ImageView toImage;
	private TextView toLabel;
	private TextView resultField;
	
	private TextView resultLabel, providerLabel, updatedLabel, disclaimerView;
	private LinearLayout pickerView;
	private ManticListView pickerList;
	
	private TextView closeButton;
	private TextView fromArrow;
	private TextView toArrow;
	private ImageButton swapButton;
	
	/**
	 * Indices into currencies; they stay 0 and 1 when the configured defaults are not found.
	 */
	private int selectedFrom    = 0;
	private int selectedTo      = 1;
	
	/**
	 * Tell the shared picker listener which side it is editing; at most one is true at a time.
	 */
	private boolean changingFrom = false;
	private boolean changingTo   = false;
	
	private String fromCode = "";
	private String toCode = "";
	
	private ArrayList<HashMap<String,String>> list;
	
	private JSONObject currencyJSON;
	private JSONArray  currencies;
	/**
	 * Starts as the intent's msg extra and is replaced by the offline warning when fallback data
	 * is used; shown once if non-null.
	 */
	private String     msg;
	
	boolean isIntro = true;
	
	//--------------------------------------------------------------------------
	// Overridden Android lifecycle methods
	//--------------------------------------------------------------------------	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		mTitle = getString(R.string.title_Currency_converter);
		
		setContentView(R.layout.activity_currency);
		
		msg = getIntent().getStringExtra("msg");
		
		if (AppController.sharedInstance().isInTrip())
			theme = VersionTheme.currentTheme(getApplicationContext());
		else
			theme = VersionTheme.currentIntroTheme(getApplicationContext());
		
		findElements();
		
		// Intro styling is used except for brand 6 with sub-brand 2 or 5.
		if ((VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 2)
			||
			(VersionConstants.sharedinstance().brand() == 6 && VersionConstants.sharedinstance().subBrand() == 5))
			isIntro = false;

		configureElements(isIntro);
		instantiateNavElements();
		applyTheme();
		applyStrings();
	}
	
	@Override
	protected void findElements()
	{
		disclaimerView = (TextView)findViewById(R.id.disclaimerView);
		amountField    = (EditText)findViewById(R.id.amountField);
		fromLabel      = (TextView)findViewById(R.id.fromLabel);
		fromImage      = (ImageView)findViewById(R.id.fromImage);
		fromButton     = (LinearLayout)findViewById(R.id.fromButton);
		toLabel        = (TextView)findViewById(R.id.toLabel);
		toImage        = (ImageView)findViewById(R.id.toImage);
		toButton       = (LinearLayout)findViewById(R.id.toButton);
		resultField    = (TextView)findViewById(R.id.resultField);
		resultLabel    = (TextView)findViewById(R.id.resultLabel);
		providerLabel  = (TextView)findViewById(R.id.providerLabel);
		updatedLabel   = (TextView)findViewById(R.id.updatedLabel);
		pickerView     = (LinearLayout)findViewById(R.id.pickerView);
		pickerList     = (ManticListView)findViewById(R.id.pickerList);
		closeButton    = (TextView)findViewById(R.id.closeButton);
		toArrow        = (TextView)findViewById(R.id.toArrow);
		fromArrow      = (TextView)findViewById(R.id.fromArrow);
		swapButton     = (ImageButton)findViewById(R.id.swapButton);
		
		super.findElements();
	}

	@Override
	protected void configureElements(boolean isIntro)
	{
		super.configureElements(isIntro);
		
		fromArrow.setText("\u25BC");
		toArrow.setText("\u25BC");
		
		currencyJSON = AppController.sharedInstance().currencyJSON(false);
		
		// Falls back to the bundled data both when nothing is returned and when the result lacks a
		// currencies array.
		if (currencyJSON == null || Utils.getArrayFromJSON(currencyJSON, "currencies") == null)
		{
			currencyJSON = AppController.sharedInstance().defaultCurrencyJSON();
			msg = getString(R.string.alert_Cant_connect_saved_data);
		}
		
		if (currencyJSON != null)
		{
			currencies = Utils.getArrayFromJSON(currencyJSON, "currencies");
			
			providerLabel.setText(Utils.getStringFromJSON(currencyJSON, "cProvider", ""));
			
			String updated = Utils.getStringFromJSON(currencyJSON, "cLastUpdate", null);
			if (updated != null)
				updatedLabel.setText("Updated: " + updated);
			
			String disclaimer = Utils.getStringFromJSON(currencyJSON, "cDisclaimer", null);
			if (disclaimer != null && disclaimer.length() > 0)
				disclaimerView.setText(disclaimer);
		}
		
		if (currencies != null)
		{
			String defaultFromCurrency = VersionSettings.sharedInstance(getApplicationContext()).getDefaultFromCurrency();
			String defaultToCurrency   = VersionSettings.sharedInstance(getApplicationContext()).getDefaultToCurrency();
			
			// Counts matched defaults so the scan can stop once both are found.
			int got = 0;
			for (int c = 0; c < currencies.length(); c++)
			{
				JSONObject currency = null;
				
                try
				{
					currency = currencies.getJSONObject(c);
				}
				catch (JSONException e)
				{
					Utils.error(TAG, "", e);
				}
				
				if (currency != null)
				{
					String code = Utils.getStringFromJSON(currency, "code", "");
					
					// The else-if means that if both defaults name the same code, only
					// selectedFrom is set and selectedTo keeps its default index.
					if (code.equals(defaultFromCurrency))
					{
						selectedFrom = c;
						got++;
					}
					else if (code.equals(defaultToCurrency))
					{
						selectedTo = c;
						got++;
					}
					
					if (got > 1)
						break;
				}
			}
			
	    	pickerList.setResizeToFullHeight(false);
	    	pickerList.setDividerColor(theme.getSeparatorColorStandard());
			pickerList.setTheme(theme, false);
	    	
			// Rows follow the order of currencies, so a picker position equals a currency index.
			list = populateList();
	
			ManticAdapter listAA = new ManticAdapter(getApplicationContext(),
				list,
				R.layout.listrow_icon_oneline_simple,
				new String[] {"image", "title"},
				new int[] {R.id.iconView, R.id.titleText},
				this, theme);
			
			listAA.setScaleType(ImageView.ScaleType.CENTER);
			
			if (theme.getBackgroundImageNameForIntroScreen() != null)
				listAA.setHeaderStyle(2);
	
			pickerList.setAdapter(listAA);
			
			pickerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Neither flag set leaves both selections unchanged, but the labels are still
					// refreshed and the result recomputed.
					if (changingFrom)
						selectedFrom = position;
					else if (changingTo)
						selectedTo = position;
					
					setFromImage();
					setToImage();
					
					pickerView.setVisibility(View.GONE);
					
					checkAndCalculate();
				}
			});
		}
		else
			currencies = new JSONArray();
		
		if (msg != null)
			Utils.displayMessage(ActivityCurrency.this, ActivityCurrency.this.getString(R.string.alert_title_Error), msg);
		
		amountField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		amountField.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}
			
			// Recalculates on every keystroke, so the result tracks the field as the user types.
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				checkAndCalculate();
			}
			
		});
		amountField.setOnEditorActionListener(new EditText.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
					checkAndCalculate();
				// Returning false lets the editor's default handling of the action continue.
				return false;
			}
		});
		
		setFromImage();
		setToImage();
		
		fromButton.setClickable(true);
		fromButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				pickerView.setVisibility(View.VISIBLE);
				changingFrom = true;
				changingTo   = false;
			}
		});
		
		toButton.setClickable(true);
		toButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				closeKeyboard();
				
				pickerView.setVisibility(View.VISIBLE);
				changingFrom = false;
				changingTo   = true;
			}
		});
		
		closeButton.setClickable(true);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				closeKeyboard();
				
				pickerView.setVisibility(View.GONE);
				changingFrom = false;
				changingTo   = false;
			}
		});
		
		swapButton.setClickable(true);
		swapButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				closeKeyboard();
				
				// Swapping indices rather than codes keeps the picker positions and labels
				// consistent.
				int swapValueTo   = selectedTo;
				int swapValueFrom = selectedFrom;
				
				selectedFrom = swapValueTo;
				selectedTo   = swapValueFrom;
				
				setFromImage();
				setToImage();
				
				checkAndCalculate();
			}
		});
		
		closeKeyboard();
	}
	
	private void applyTheme()
	{
		// Every colour below depends on theme, so a null theme leaves the layout colours
		// untouched.
		if (theme != null)
		{
			fromLabel.setTextColor(getResources().getColor(R.color.customControlTextColor));
			toLabel.setTextColor(getResources().getColor(R.color.customControlTextColor));
			toArrow.setTextColor(getResources().getColor(R.color.customControlTextColor));
			fromArrow.setTextColor(getResources().getColor(R.color.customControlTextColor));
			
			if (VersionConstants.sharedinstance().brand() == 6
				&& VersionConstants.sharedinstance().subBrand() == 4)
			{
				resultLabel.setTextColor(theme.getTableCellLabel3Color2());
				updatedLabel.setTextColor(theme.getTableCellLabel2Color2());
				providerLabel.setTextColor(theme.getTableCellLabel2Color2());
				pickerView.setBackgroundColor(theme.getTableCellLabel1Color2());
			}
			else
			{
				resultLabel.setTextColor(theme.getTableCellLabel3Color());
				updatedLabel.setTextColor(theme.getTableCellLabel2Color());
				providerLabel.setTextColor(theme.getTableCellLabel2Color());
			}
			
			closeButton.setTextColor(theme.getAppTintColor());
			disclaimerView.setTextColor(theme.getTableHeaderTextColorForBackgroundImageIntro());
			
			// The disclaimer background is only set when the theme defines a header colour other
			// than nullColor.
			if (theme.getTableHeaderBackgroundColorForBackgroundImageIntro() != VersionTheme.nullColor)
				disclaimerView.setBackgroundColor(theme.getTableHeaderBackgroundColorForBackgroundImageIntro());
			
			disclaimerView.setPadding(10, 10, 10, 10);
		}
	}
	
	private void applyStrings()
	{
		
	}
	
	//--------------------------------------------------------------------------
	// UI implementation
	//--------------------------------------------------------------------------
	private void checkAndCalculate()
	{
        String s = amountField.getText().toString();
        
        // -1.0 marks an empty or non-numeric field; in that case the previous result stays on
        // screen.
        double amount = -1.0;
        
        try
        {
        	amount = Double.valueOf(s);
        }
        catch (NumberFormatException e)
        {}
        
        if (amount != -1.0)
            calculate(amount);
	}

	private void calculate(double amount)
	{
		JSONObject fromCurrency = null;
		try
		{
			// An index outside the array throws, is caught and leaves the currency null so nothing
			// is drawn.
			fromCurrency = currencies.getJSONObject(selectedFrom);
		}
		catch (JSONException e)
		{}

		JSONObject toCurrency = null;
		try
		{
			toCurrency = currencies.getJSONObject(selectedTo);
		}
		catch (JSONException e)
		{}

		if (fromCurrency != null && toCurrency != null)
		{
			double fromRate = Utils.getDoubleFromJSON(fromCurrency, "rate", -1.0);
			double toRate   = Utils.getDoubleFromJSON(toCurrency, "rate", -1.0);

			// A missing rate defaults to -1.0 and a zero rate would divide by zero, so both must
			// be positive.
			if (fromRate > 0.0 && toRate > 0.0)
			{
				// Converts through the rate base: amount 10 with fromRate 2.0 and toRate 0.5 gives
				// (1/2.0)*10*0.5 = 2.5, shown as "2.50".
				Double result = ((1.0 / fromRate) * amount) * toRate;
				
				// Fixes output to exactly two decimals with a leading digit, using the device
				// locale's separators.
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(2);
				nf.setMinimumFractionDigits(2);
				nf.setMinimumIntegerDigits(1);
				
				String fromName = Utils.getStringFromJSON(fromCurrency, "name", "");
				String toName   = Utils.getStringFromJSON(toCurrency, "name", "");
				
				// The label shows both sides on three lines while resultField shows only the
				// converted figure.
				String resultText = nf.format(amount) + " " + fromName + "\n=\n" + nf.format(result) + " " + toName;
				resultLabel.setText(resultText);
				
				resultField.setText(nf.format(result));
			}
		}
	}
	
	public void setFromImage()
	{
		JSONObject fromCurrency = null;
		try
		{
			fromCurrency = currencies.getJSONObject(selectedFrom);
		}
		catch (JSONException e)
		{}
		
		if (fromCurrency != null)
		{
			String code = Utils.getStringFromJSON(fromCurrency, "code", null);
			if (code != null)
			{
				fromLabel.setText(code);
				
				// The flag image is looked up by the lowercase code with a png extension; a null
				// bitmap keeps the previous image.
				Bitmap bmp = Utils.getImageFromLocalOrRemote(this, code.toLowerCase(), "png", false, true, 20000);
				if (bmp != null)
					fromImage.setImageBitmap(bmp);
			}
		}	
	}
	
	public void setToImage()
	{
		JSONObject toCurrency = null;
		try
		{
			toCurrency = currencies.getJSONObject(selectedTo);
		}
		catch (JSONException e)
		{}
		
		if (toCurrency != null)
		{
			String code = Utils.getStringFromJSON(toCurrency, "code", null);
			if (code != null)
			{
				toLabel.setText(code);
				
				// Same lookup as setFromImage, for the target currency.
				Bitmap bmp = Utils.getImageFromLocalOrRemote(this, code.toLowerCase(), "png", false, true, 20000);
				if (bmp != null)
					toImage.setImageBitmap(bmp);
			}
		}
	}
	
	private ArrayList<HashMap<String,String>> populateList()
	{
		ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
		
		if (currencies != null)
		{
			for (int i = 0; i < currencies.length(); i++)
			{
				JSONObject currency = null;
				
				try
				{
					currency = currencies.getJSONObject(i);
				}
				catch (JSONException e)
				{}
				
				if (currency != null)
				{
					HashMap<String,String> map = new HashMap<String,String>();
					// The icon name is a fixed prefix followed by the lowercase currency code; a
					// missing code leaves only the prefix.
					map.put("image", "get__f_t_" + Utils.getStringFromJSON(currency, "code", "").toLowerCase());
					map.put("title", Utils.getStringFromJSON(currency, "name", ""));
					
					list.add(map);
				}
			}
		}
		
		return list;
	}
	
	private void closeKeyboard()
	{
		// Only hides the keyboard when some view has focus, since the window token comes from that
		// view.
		View view = this.getCurrentFocus();
		if (view != null)
		{
			InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
