/*
 * Dialog fragment with a search box over a country list. A picked country closes the dialog and is
 * passed to the listener given to newInstance. The search rebuilds the shown list in place on each
 * edit.
 */
package com.sahooz.countrypicker;

import com.quanma.smarthome.R;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;

public class CountryPicker extends DialogFragment {
    private OnCountryPickListener onPick;
    /**
     * The adapter holds this same list, so filtering it in place and notifying the adapter updates
     * the rows.
     */
    private ArrayList<Country> selectedCountries = new ArrayList<>();

    public static CountryPicker newInstance(OnCountryPickListener listener) {
        CountryPicker picker = new CountryPicker();
        picker.onPick = listener;
        return picker;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_country_picker, container, false);
        final EditText et_search = view.findViewById(R.id.et_search);
        RecyclerView rv_country = view.findViewById(R.id.rv_country);
        // Cleared before refilling because onCreateView can run again on the same fragment while
        // the list is still filled.
        selectedCountries.clear();
        // Copies the shared cache, so later filtering never changes the cached list.
        selectedCountries.addAll(Country.loadCountries(getContext()));
        final CountryAdapter adapter = new CountryAdapter(getContext());
        adapter.setListener(new OnCountryPickListener() {
            @Override
            public void onCountryPick(Country country) {
                // The dialog closes before the outer listener runs.
                dismiss();
                if (onPick != null) onPick.onCountryPick(country);
            }
        });

        adapter.setCountries(selectedCountries);
        rv_country.setAdapter(adapter);
        rv_country.setLayoutManager(new LinearLayoutManager(getContext()));
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Rebuilds the list from the full cached list on each edit, so deleting characters
                // brings back countries removed earlier.
                String str = s.toString();
                selectedCountries.clear();
                ArrayList<Country> countries = Country.loadCountries(getContext());
                for(Country c : countries) {
                    // Matches any of the three names (the one shown depends on the region), as a
                    // case-insensitive substring. An empty query matches every country.
                    if (c.nameZh.toLowerCase().contains(str.toLowerCase())
                            || c.nameTw.toLowerCase().contains(str.toLowerCase())
                            || c.nameEn.toLowerCase().contains(str.toLowerCase())) {
                        selectedCountries.add(c);
                    }
                }
                // Refreshes all rows, since any number of countries may have been added or
                // removed.
                adapter.notifyDataSetChanged();
            }
        });
        return view;
    }

    
}
