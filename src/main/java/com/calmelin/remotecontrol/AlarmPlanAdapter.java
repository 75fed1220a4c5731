/*
 * Shows alarm schedule slots in a RecyclerView, one row per Slot, with spinners for the action and
 * for the hour and minute of its time. createPlanHolder inflates each row and fills the spinner
 * choices. bindPlan then hands the Slot at that position to PlanHolder.setPlan, which selects the
 * matching entries. The Context given to the constructor supplies both the inflater and the action
 * labels.
 */
package com.calmelin.remotecontrol;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmelin.communicator.packet.Slot;
import com.calmelin.widget.spinner.MaterialSpinner;
import com.quanma.smarthome.R;

public class AlarmPlanAdapter extends RecyclerView.Adapter {

    private Context context;
    private Slot[] plans;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPlanHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPlan((PlanHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // Row count is the array length, so the plans array must not be null.
        return plans.length;
    }

    public class PlanHolder extends RecyclerView.ViewHolder {
        public MaterialSpinner actionSpinner;
        public MaterialSpinner hourSpinner;
        public MaterialSpinner minuteSpinner;

        public PlanHolder(View view) {
            super(view);
            actionSpinner = (MaterialSpinner) view.findViewById(R.id.spinner_action);
            // The order of these labels must match the action indices that setPlan selects, 0 to
            // 3.
            String[] items = new String[4];
            items[0] = context.getResources().getString(R.string.forbidden);
            items[1] = context.getResources().getString(R.string.home_alarm);
            items[2] = context.getResources().getString(R.string.leave_alarm);
            items[3] = context.getResources().getString(R.string.disalarm);

            actionSpinner.setItems(items);

            hourSpinner = (MaterialSpinner) view.findViewById(R.id.spinner_hour);
            String[] hours = new String[24];
            // Labels are padded to two digits, so index i shows i: 7 becomes "07", and the hour
            // list runs from 00 to 23.
            for (int i = 0; i < hours.length; i++) {
                hours[i] = String.valueOf(i);
                if (hours[i].length() == 1) {
                    hours[i] = "0" + hours[i];
                }
            }

            hourSpinner.setItems(hours);
            minuteSpinner = (MaterialSpinner) view.findViewById(R.id.spinner_minute);
            String[] minutes = new String[60];
            for (int i = 0; i < minutes.length; i++) {
                minutes[i] = String.valueOf(i);
                if (minutes[i].length() == 1) {
                    minutes[i] = "0" + minutes[i];
                }
            }

            minuteSpinner.setItems(minutes);
        }

        public void setPlan(Slot plan) {
            // 0-Forbidden,1-Home-alarm,2-Leave-alarm,3-Disalarm
            if (plan.flag == -1)
                actionSpinner.setSelectedIndex(0);
            else {
                // Any flag other than -1 is used as the spinner index unchanged, so it must lie
                // between 0 and 3.
                actionSpinner.setSelectedIndex(plan.flag);
            }

            // value is read as milliseconds: 27000000 ms gives 27000 s and then 450 minutes, so
            // hour is 450 / 60 = 7 and mintue is 450 % 60 = 30, selecting "07" and "30".
            int minute = plan.value / 1000 / 60;
            int mintue = minute % 60 / 1;
            int hour = minute / 60;
            hourSpinner.setSelectedIndex(hour);
            minuteSpinner.setSelectedIndex(mintue);
        }
    }

    /**
     * Keeps the given array itself rather than a copy, so changes to its elements show on the next
     * bind.
     */
    public AlarmPlanAdapter(Context context, Slot[] plans) {
        this.context = context;
        this.plans = plans;
    }

    public PlanHolder createPlanHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.alarm_disalarm_plan, parent, false);
        return new PlanHolder(view);
    }

    public void bindPlan(PlanHolder holder, int position) {
        holder.setPlan(plans[position]);
    }
}
