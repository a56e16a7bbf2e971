/*
 * Builds each row of the availability dialog from one JSON object string: a bold colored PSK_NAME,
 * a label line chosen by SLOT_TYPE, then APPT_DATE and CAPACITY.
 */
package com.sysania;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoAdapter extends ArrayAdapter<String> {
    Context mContext;
    int layoutResourceId;
    ArrayList<String> data = null;

    public AutoAdapter(Context mContext, int layoutResourceId, ArrayList<String> data) {

        super(mContext, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject dataobj;
        // mContext must be an Activity, or this cast throws.
        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        // A new view is inflated for every row, and convertView is not reused.
        View view = inflater.inflate(layoutResourceId, parent, false);
        TextView text = (TextView) view.findViewById(R.id.textView15);
        try {

            dataobj = new JSONObject(data.get(position));
            String temp = "<font color='#FF0D4596'><b>" + dataobj.getString("PSK_NAME") + "</b></font><br>";
            // For example, Tatkaal gives a Tatkaal label line. Any type other than the three named
            // here adds no label, so the date follows the name directly.
            if (dataobj.getString("SLOT_TYPE").equals("Online")) {
                temp += "Passport Normal Appointment<br>" + "Available for ";

            } else if (dataobj.getString("SLOT_TYPE").equals("Tatkaal")) {
                temp += "Passport Tatkaal Appointment<br>" + "Available for ";

            }else if (dataobj.getString("SLOT_TYPE").equals("PCC")) {
                temp += "Passport PCC Appointment<br>" + "Available for ";

            }
            text.setText(Html.fromHtml(temp + dataobj.getString("APPT_DATE") + "<br>Appointments Released: " + dataobj.getString("CAPACITY") + "<br>"));


        } catch (JSONException e) {
            // A missing key leaves the row showing the layout's default text.
            e.printStackTrace();
        }
        return view;
    }
}
