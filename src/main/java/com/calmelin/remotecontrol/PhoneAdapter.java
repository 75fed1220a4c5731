/*
 * Lists alarm contact phones as editable rows, one per KeyBlock, each with a country-code label, a
 * number field, and call and message check boxes. bindPhone splits a stored entry into code and
 * number and passes them to PhoneHolder.showPhone. Empty entries show the device's current country
 * code.
 */
package com.calmelin.remotecontrol;

import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmelin.communicator.packet.KeyBlock;
import com.calmelin.utils.CommonUtils;
import com.calmelin.widget.checkbox.CheckView;
import com.quanma.smarthome.R;
import com.sahooz.countrypicker.CountryPicker;

public class PhoneAdapter extends RecyclerView.Adapter {

    private Context context;
    private KeyBlock[] phones;
    /**
     * Numeric calling code of the current country, read once in the constructor and shown with a
     * leading "+" wherever an entry has no code of its own.
     */
    private int countryCode;

    public PhoneAdapter(Context context, KeyBlock[] phones) {
        this.context = context;
        com.sahooz.countrypicker.Country country = com.sahooz.countrypicker.Country.getCurrentCountry(context);
        countryCode = country.code;
        if (phones == null) {
            // With no array given, four empty slots are shown, each bound as a blank row.
            this.phones = new KeyBlock[4];
        } else {
            this.phones = phones;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPhoneHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPhone((PhoneHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return phones.length;
    }

    public class PhoneHolder extends RecyclerView.ViewHolder {
        public TextInputEditText phoneInput;
        public TextView codeView;
        public CheckView callCheck;
        public CheckView messageCheck;

        public PhoneHolder(View view) {
            super(view);
            codeView = (TextView) view.findViewById(R.id.country_code);
            codeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picking a country only changes the label text; the phones array is not
                    // touched here. The cast below requires the adapter's context to be a
                    // FragmentActivity.
                    final CountryPicker picker = CountryPicker.newInstance(new com.sahooz.countrypicker.OnCountryPickListener() {
                        @Override
                        public void onCountryPick(com.sahooz.countrypicker.Country country) {
                            codeView.setText("+" + country.code);
                            Log.d("Security", "code_phone Select:  " + country.code);
                        }
                    });
                    picker.show(((FragmentActivity)context).getSupportFragmentManager(), "country");
                }
            });

            phoneInput = (TextInputEditText) view.findViewById(R.id.edit_phone);

            callCheck = (CheckView) view.findViewById(R.id.checkview_phone);
            callCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckView checkView = (CheckView) v;
                    // Each click flips the box's own state; the chosen values stay in the views.
                    checkView.toggle();
                }
            });

            messageCheck = (CheckView) view.findViewById(R.id.checkview_message);
            messageCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckView checkView = (CheckView) v;
                    checkView.toggle();
                }
            });
        }

        public void showPhone(String code, String phone, boolean call, boolean message) {
            Log.d("Security", "code_phone show:  " + phone);
            codeView.setText(code);
            phoneInput.setText(phone);
            // CheckView takes its state as a byte, 1 for checked and 0 for unchecked.
            callCheck.setChecked((byte) (call ? 1 : 0));
            messageCheck.setChecked((byte) (message ? 1 : 0));
        }
    }

    public PhoneHolder createPhoneHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.alarm_phone_item, parent, false);
        return new PhoneHolder(view);
    }

    public void bindPhone(PhoneHolder holder, int position)

    {
        // A null slot shows the default code, an empty number and both boxes cleared, then returns
        // before any token is read.
        if (phones[position] == null) {
            holder.showPhone("+" + countryCode, "", false, false);
            return;
        }
        // Stored as "code-number"; without a code the current country's code is used
        String[] val_ = CommonUtils.fromNullTerminated(phones[position].token).split("-");
        // Only an exact two-part split is read as code and number: "+44-12345" gives code "+44"
        // and number "12345". Any other split, such as one with two dashes, takes the first part
        // as the number.
        String phone = (val_.length == 2) ? val_[1] : val_[0];
        String key = (val_.length == 2) ? val_[0] : ("+" + countryCode);
        // A major or minor value of 1 ticks the call or message box; any other value leaves it
        // unticked.
        holder.showPhone(key, phone, (phones[position].major == 1), (phones[position].minor == 1));
    }
}
