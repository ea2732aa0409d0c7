/*
 * Stand-in for the CountryPicker library (com.countrypicker). It is not served here, so this
 * plain stand-in takes its place. It holds only the members the project calls.
 */
package com.countrypicker;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * A dialog listing the countries java.util.Locale knows, by name, in alphabetical order. A tap
 * on one calls the listener's onSelectCountry(name, code). Its view is that ListView.
 */
public class CountryPicker extends DialogFragment {

	private static final String DIALOG_TITLE = "dialogTitle";

	private CountryPickerListener listener;

	/**
	 * A picker whose dialog has the given title.
	 */
	public static CountryPicker newInstance(String dialogTitle) {
		CountryPicker picker = new CountryPicker();
		Bundle arguments = new Bundle();
		arguments.putString(DIALOG_TITLE, dialogTitle);
		picker.setArguments(arguments);
		return picker;
	}

	public void setListener(CountryPickerListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final String[] codes = Locale.getISOCountries();
		final Collator collator = Collator.getInstance();
		Arrays.sort(codes, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return collator.compare(countryName(a), countryName(b));
			}
		});
		final String[] names = new String[codes.length];
		for (int i = 0; i < codes.length; i++) {
			names[i] = countryName(codes[i]);
		}

		if (getDialog() != null && getArguments() != null) {
			getDialog().setTitle(getArguments().getString(DIALOG_TITLE));
		}
		// A bare list, unlike the CountryPicker library's dialog, which also offers a search field
		// to filter the countries.
		ListView list = new ListView(getActivity());
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					listener.onSelectCountry(names[position], codes[position]);
				}
			}
		});
		return list;
	}

	private static String countryName(String code) {
		return new Locale("", code).getDisplayCountry();
	}
}
