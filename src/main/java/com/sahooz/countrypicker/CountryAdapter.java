/*
 * RecyclerView adapter that shows one row per Country. Each row has a flag drawable found by name,
 * a name chosen by the device region, and the code with a leading plus. A row click goes to the
 * listener. setCountries keeps the caller's list by reference, so changes the caller makes to it
 * appear after a notifyDataSetChanged.
 */
package com.sahooz.countrypicker;

import com.quanma.smarthome.R;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder> {
    private final LayoutInflater inflater;
    private final Context context;
    private ArrayList<Country> countries = new ArrayList<>();
    private OnCountryPickListener listener = null;
    /**
     * -1 keeps the row height from the layout; any other value overrides it in onBindViewHolder.
     */
    private int itemHeight = -1;

    public CountryAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CountryViewHolder(inflater.inflate(R.layout.item_country, parent, false));
    }

    @Override
    public void onBindViewHolder(CountryViewHolder holder, int position) {
        final Country country = countries.get(position);
        try{
            // Builds the drawable name from the lowercased locale, so "CN" becomes flag_cn.
            // getIdentifier returns 0 when no drawable has that name. An exception, such as from a
            // null locale, is caught so the row still binds.
            int flags = context.getResources().getIdentifier("flag_" + country.locale.toLowerCase(), "drawable", context.getPackageName());
            holder.flagView.setImageResource(flags);
        }catch (Exception e) {
            e.printStackTrace();
        }

        Configuration config = context.getResources().getConfiguration();
        // Region CN shows the zh name; TW, HK and MO show the tw name; any other region shows the
        // English name.
        if(config.locale.getCountry().contains("CN")){
            holder.nameView.setText(country.nameZh);
        }
        else if(config.locale.getCountry().contains("TW") ||
                config.locale.getCountry().contains("HK") ||
                config.locale.getCountry().contains("MO")){
            holder.nameView.setText(country.nameTw);
        }
        else
            holder.nameView.setText(country.nameEn);
        holder.codeView.setText("+" + country.code);
        if (itemHeight != -1) {
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.height = itemHeight;
            holder.itemView.setLayoutParams(params);
        }
        // A fresh listener is set on every bind and captures this position's country, so a
        // recycled row reports the country it was bound to last.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onCountryPick(country);
            }
        });
    }

    public void setListener(OnCountryPickListener listener) {
        this.listener = listener;
    }

    public void setCountries(ArrayList<Country> countries) {
        this.countries = countries;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

    /**
     * Looks the row's views up once, so binding does not repeat findViewById.
     */
    class CountryViewHolder extends RecyclerView.ViewHolder {
        ImageView flagView;
        TextView nameView;
        TextView codeView;

        CountryViewHolder(View itemView) {
            super(itemView);
            flagView = itemView.findViewById(R.id.iv_flag);
            nameView = itemView.findViewById(R.id.tv_name);
            codeView = itemView.findViewById(R.id.tv_code);
        }
    }
}
