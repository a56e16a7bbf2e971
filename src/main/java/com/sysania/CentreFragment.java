/*
 * Lets the user pick a kind of centre and the matching option, then fetches matching centres over
 * HTTP and shows them in a scrollable dialog. The kind spinner fills the option spinner, and the
 * option spinner then either shows a second list, shows a pin code field or, for one kind, fetches
 * districts. The find button builds a relative query from the current spinner positions and text,
 * and getData sends it and formats the reply as HTML. getDistrict fills the shared disnum id list
 * and the list that the find button later reads by position. Both requests show and hide the host
 * activity's progress dialog.
 */
package com.sysania;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Keeps the widgets and adapters as fields so that the anonymous listeners and the HTTP callbacks
 * can reach the same instances after onCreateView returns.
 */
public class CentreFragment extends Fragment {
    Spinner spinnerState,spinnerDis,spinnerType,spinnerSType;
    EditText pincode;
    Context context;
    FancyButton btnFind;
    MainActivity mainActivity;
    LinearLayout dislayout,statelayout;
    /**
     * disAdapter holds the last district list built by getDistrict, passAdapter is built once in
     * onCreateView, and extraAdapter is rebuilt by the spinner listeners whenever they need a new
     * list.
     */
    ArrayAdapter<String> disAdapter, passAdapter,extraAdapter;
    /**
     * District ids from the last successful getDistrict reply, in the same order as the district
     * names shown; it stays null until the first such reply.
     */
    ArrayList<String> disnum;
    TextView textChange;
    /**
     * Finds the views, starts with the second-level list, the district list and the pin code field
     * hidden, and wires the four listeners that drive the rest of the screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        context=rootView.getContext();
        // The cast needs the host activity to be a MainActivity, and any other host throws
        // ClassCastException here; getData and getDistrict rely on its dialog field.
        mainActivity=(MainActivity)context;
        dislayout=(LinearLayout)rootView.findViewById(R.id.dislayout);
        statelayout=(LinearLayout)rootView.findViewById(R.id.statelayout);
        dislayout.setVisibility(View.GONE);
        statelayout.setVisibility(View.GONE);
        spinnerDis=(Spinner)rootView.findViewById(R.id.spinnerDis);
        spinnerType=(Spinner)rootView.findViewById(R.id.spinnerType);
        spinnerSType=(Spinner)rootView.findViewById(R.id.spinnerSType);
        spinnerState=(Spinner)rootView.findViewById(R.id.spinnerState);
        pincode=(EditText)rootView.findViewById(R.id.pincode);
        textChange=(TextView)rootView.findViewById(R.id.textView2);
        pincode.setVisibility(View.GONE);
        btnFind=(FancyButton)rootView.findViewById(R.id.btnFind);

        // Position 0 of the kind list acts as a placeholder, since every listener below ignores
        // position 0.
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,getResources().getStringArray(R.array.centre));
        typeAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        spinnerType.setAdapter(typeAdapter);

        passAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,getResources().getStringArray(R.array.passsubtype));
        passAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);

        // Each new kind hides all three second-stage inputs first, so nothing from the previous
        // kind stays visible; the label and the option list then change to suit the kind.
        spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                statelayout.setVisibility(View.GONE);
                dislayout.setVisibility(View.GONE);
                pincode.setVisibility(View.GONE);
                // Setting a new adapter on spinnerSType can report position 0 to its listener, and
                // that listener's position>0 guard makes it do nothing until the user picks a real
                // option.
                if(position>0)
                {
                    if (position==1){
                        textChange.setText("Select Option");
                        spinnerSType.setAdapter(passAdapter);
                    }
                    else if (position==2){
                        textChange.setText("Select Option");
                        // A new adapter is built on each selection, replacing the one held in
                        // extraAdapter; passAdapter, built once, is reused for position 1.
                        extraAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,getResources().getStringArray(R.array.newsubtype));
                        extraAdapter.setDropDownViewResource(
                                android.R.layout.simple_spinner_dropdown_item);
                        spinnerSType.setAdapter(extraAdapter);
                    }
                    else if (position==3){
                        textChange.setText("Select State");
                        extraAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,getResources().getStringArray(R.array.statelist));
                        extraAdapter.setDropDownViewResource(
                                android.R.layout.simple_spinner_dropdown_item);
                        spinnerSType.setAdapter(extraAdapter);
                    }
                    else if (position==4){
                        textChange.setText("Select Country");
                        extraAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,getResources().getStringArray(R.array.countylist));
                        extraAdapter.setDropDownViewResource(
                                android.R.layout.simple_spinner_dropdown_item);
                        spinnerSType.setAdapter(extraAdapter);
                    }
                    else if (position==5){
                        textChange.setText("Select City");
                        extraAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,getResources().getStringArray(R.array.citylist));
                        extraAdapter.setDropDownViewResource(
                                android.R.layout.simple_spinner_dropdown_item);
                        spinnerSType.setAdapter(extraAdapter);
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Reacts to the option choice according to the kind chosen: kinds 1 and 2 choose between a
        // list and a pin code field, kind 3 fetches districts for the chosen state, and kinds 4
        // and 5 need nothing here because the find button reads this spinner directly.
        spinnerSType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if(position>0) {
                    // Option 1 fills spinnerState with a list that depends on the kind, and option
                    // 2 shows the pin code field in its place.
                    if(spinnerType.getSelectedItemPosition()==1 || spinnerType.getSelectedItemPosition()==2) {
                        if (position == 1) {
                            if (spinnerType.getSelectedItemPosition()==1) {
                                extraAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.pbolist));
                                extraAdapter.setDropDownViewResource(
                                        android.R.layout.simple_spinner_dropdown_item);
                                spinnerState.setAdapter(extraAdapter);
                            }
                            if (spinnerType.getSelectedItemPosition()==2) {
                                extraAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.statelist));
                                extraAdapter.setDropDownViewResource(
                                        android.R.layout.simple_spinner_dropdown_item);
                                spinnerState.setAdapter(extraAdapter);
                            }
                            statelayout.setVisibility(View.VISIBLE);
                            pincode.setVisibility(View.GONE);
                            dislayout.setVisibility(View.GONE);
                        } else if (position == 2) {
                            pincode.setVisibility(View.VISIBLE);
                            statelayout.setVisibility(View.GONE);
                            dislayout.setVisibility(View.GONE);
                        }
                    }
                    else if (spinnerType.getSelectedItemPosition()==3){
                        pincode.setVisibility(View.GONE);
                        dislayout.setVisibility(View.GONE);
                        // split(" -")[0] keeps the text before the first " -", so an entry such as
                        // "12 - Name" sends "12"; an entry with no " -" is sent whole.
                        getDistrict("online/pspLocatePoliceStation?state="+spinnerSType.getSelectedItem().toString().split(" -")[0]);
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Builds a relative query from the current selections and hands it to getData, which
        // prefixes the base URL; kinds with no matching case, including the placeholder at 0, send
        // nothing.
        btnFind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (spinnerType.getSelectedItemPosition()){
                    case 5:
                        getData("po/pspPassportOffice?centre="+spinnerSType.getSelectedItem().toString().split(" -")[0]);
                        break;
                    case 4:
                        getData("mission/pspLocateMission?country="+spinnerSType.getSelectedItem().toString().split(" -")[0]);
                        break;
                    case 3:
                        // disnum is filled only by getDistrict, so this waits until a district
                        // fetch for this type has shown its list; the district name at position i
                        // pairs with the id at index i in disnum.
                        if (statelayout.getVisibility()==View.VISIBLE)
                        {
                            getData("online/pspLocatePoliceStation?district="+disnum.get(spinnerState.getSelectedItemPosition()));
                        }
                        break;
                    case 2:
                        // The district branch also needs dislayout to be visible, which only
                        // getDistrict does for this kind, so disnum holds ids for the list now
                        // shown.
                        if(spinnerSType.getSelectedItemPosition()==1 && dislayout.getVisibility()==View.VISIBLE)
                        {
                            getData("locateDPCSPC/pspLocateDPC?district="+disnum.get(spinnerDis.getSelectedItemPosition()));
                        }
                        if(spinnerSType.getSelectedItemPosition()==2)
                        {
                            // The pin code text is sent exactly as typed, and an empty field still
                            // sends a request.
                            getData("locateDPCSPC/pspLocateDPC?pinCode="+pincode.getText().toString());
                        }
                        break;
                    case 1:
                        if (spinnerSType.getSelectedItemPosition()==1)
                        {
                            // For this kind, spinnerState holds the list chosen in the option
                            // listener, and the code before " -" identifies the entry.
                            getData("locatePSK/pspLocatePSK?pboNameId="+spinnerState.getSelectedItem().toString().split(" -")[0]);
                        }
                        if (spinnerSType.getSelectedItemPosition()==2)
                        {
                            getData("locatePSK/pspLocatePSK?pinCode="+pincode.getText().toString());
                        }
                        break;
                }
            }
        });

        // For kind 2 a state choice starts the district fetch that fills spinnerDis. For kind 3
        // getDistrict puts districts into this same spinner, and the kind check stops that new
        // list from starting another fetch.
        spinnerState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if(position>0)
                {
                    if (spinnerType.getSelectedItemPosition()==2) {
                        getDistrict("locateDPCSPC/pspLocateDPC?state=" + spinnerState.getSelectedItem().toString().split(" -")[0]);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        return rootView;
    }

    /**
     * Sends a GET for the given relative path and, on success, turns the reply into HTML with a
     * layout chosen by the kind selected when the reply arrives.
     */
    public void getData(String url) {

        // The loading dialog is hidden again in both onSuccess and onFailure. On failure the user
        // is told so.
        mainActivity.dialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        // The base address comes from the string resource murl, and url is appended with no
        // separator added.
        client.get( getResources().getString(R.string.murl)+url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                mainActivity.dialog.hide();
                Log.d("responce", new String(responseBody));
                String dis="";
                if(spinnerType.getSelectedItemPosition()==1) {
                    // The lazy pattern takes each brace-enclosed record separately. In the
                    // replacements below, "=" is swapped first for the closing tags, then the
                    // field prefix for the opening tags: "PFC_NAME=Foo, PFC_CITY=Bar" becomes a
                    // bold coloured NAME, " - Foo, ", then a bold coloured CITY and " - Bar".
                    Pattern p = Pattern.compile("\\{(.*?)\\}");
                    Matcher m = p.matcher(new String(responseBody));
                    while (m.find()) {
                        dis += m.group(1).replaceAll("=", "</b></font> - ").replaceAll("PFC_","<br><font color='#FF0D4596'><b>")+"<br><br>";
                    }
                }
                else if(spinnerType.getSelectedItemPosition()==2) {
                    Pattern p = Pattern.compile("\\{(.*?)\\}");
                    Matcher m = p.matcher(new String(responseBody));
                    while (m.find()) {
                        dis += m.group(1).replaceAll("=", "</b></font> - ").replaceAll("COLLECTION_CENTER_","<br><font color='#FF0D4596'><b>")+"<br><br>";
                    }
                }
                else if(spinnerType.getSelectedItemPosition()==3) {
                    Pattern p = Pattern.compile("\\{(.*?)\\}");
                    Matcher m = p.matcher(new String(responseBody));
                    while (m.find()) {
                        // Each record ends with a single break here instead of two, and the
                        // district field name is replaced by a bold DISTRICT label.
                        dis += m.group(1).replaceAll("=", "</b></font> - ").replaceAll("POLICE_STATION_","<br><font color='#FF0D4596'><b>").replaceAll("SPHQ_DPHQ_SHORT_NAME", "<font color='#FF0D4596'><b>DISTRICT</b></font>")+"<br>";
                    }
                }
                else if(spinnerType.getSelectedItemPosition()==4) {
                    Pattern p = Pattern.compile("\\{(.*?)\\}");
                    Matcher m = p.matcher(new String(responseBody));
                    while (m.find()) {
                        dis += m.group(1).replaceAll("=", "</b></font> - ").replaceAll("PBO_","<br><font color='#FF0D4596'><b>")+"<br>";
                    }
                }
                else if(spinnerType.getSelectedItemPosition()==5) {
                    // This kind's reply is read as tagged text instead of brace records: each of
                    // the four tags gets its heading, followed by every match of that tag.
                    List<Pattern> rxs = new ArrayList<>();
                    Pattern p=Pattern.compile("<passportAddress>(.*?)</passportAddress>");
                    Pattern p1=Pattern.compile("<contactDetails>(.*?)</contactDetails>");
                    Pattern p2=Pattern.compile("<Jurisdiction>(.*?)</Jurisdiction>");
                    Pattern p3=Pattern.compile("<JurisdictionTable>(.*?)</JurisdictionTable>");
                    rxs.add(p);
                    rxs.add(p1);
                    rxs.add(p2);
                    rxs.add(p3);
                    // i follows the list's order, so the headings in the switch must stay in the
                    // same order as the patterns added above.
                    int i=0;

                    for (Pattern rx : rxs)
                    {
                        switch (i){
                            case 0:
                                dis += "<font color='#FF0D4596'><b>Office Address:</b></font><br>";
                                break;
                            case 1:
                                dis += "<font color='#FF0D4596'><b>Contact Details:</b></font><br>";
                                break;
                            case 2:
                                dis += "<font color='#FF0D4596'><b>Jurisdiction:</b></font><br>";
                                break;
                            case 3:
                                dis += "<font color='#FF0D4596'><b>Jurisdiction Table:</b></font><br>";
                                break;
                        }
                        i++;
                        Matcher m = rx.matcher(new String(responseBody));
                        while (m.find()) {
                            // "####" and "@@@@" become line breaks and "::::" becomes " - ", so
                            // "Road::::5" is shown as "Road - 5".
                            dis += m.group(1).replaceAll("####","<br>").replaceAll("@@@@","<br>").replaceAll("::::"," - ")+"<br><br>";

                        }
                    }

                }
                LayoutInflater inflater = LayoutInflater.from(context);
                View layout = inflater.inflate(R.layout.dialoglayout, null);
                TextView dialogText = (TextView) layout.findViewById(R.id.dialogTxt);
                dialogText.setMovementMethod(new ScrollingMovementMethod());

                // An empty result string, from a reply with no matches or a kind with no branch,
                // is shown as a no-centre message instead of an empty dialog.
                if(dis.equals("")){
                    dialogText.setText(Html.fromHtml("<b>No centre found</b>"));
                }
                else {
                    dialogText.setText(Html.fromHtml(dis));
                }
                // The OK listener has no body, and both buttons just close the dialog.
                new AlertDialog.Builder(getContext())
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setView(layout).setTitle("Passport Centre").setNegativeButton(android.R.string.cancel, null).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                mainActivity.dialog.hide();
                Toast.makeText(context, "Request failed, please try again", Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Fetches districts for a state and sends the list to the spinner that suits the selected
     * kind, replacing disnum with the ids from this reply.
     */
    public void getDistrict(String url)
    {
        mainActivity.dialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        client.get( getResources().getString(R.string.murl)+url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                mainActivity.dialog.hide();
                Log.d("responce", new String(responseBody));
                // Names end at the first comma after the field, and ids end at the closing brace,
                // so a record such as "{DISTRICT_NAME=A, DISTRICT_ID_PK=7}" gives the name "A" and
                // the id "7".
                Pattern p = Pattern.compile("DISTRICT_NAME=(.*?),");
                Matcher m = p.matcher(new String(responseBody));
                ArrayList<String> dis=new ArrayList<>();
                while (m.find())
                {
                    dis.add(m.group(1));
                }

                p = Pattern.compile("DISTRICT_ID_PK=(.*?)\\}");
                m = p.matcher(new String(responseBody));

                // A new list is assigned instead of clearing the old one, and the find button
                // reads district ids by spinner position, so index i here matches the i-th name in
                // dis.
                disnum=new ArrayList<>();

                while (m.find())
                {
                    disnum.add(m.group(1));
                }

                //Converting districs in array
                String[] stockArr = new String[dis.size()];
                stockArr = dis.toArray(stockArr);

                // This list has no placeholder entry, so position 0 is a real district and lines
                // up with disnum index 0.
                disAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,stockArr);
                disAdapter.setDropDownViewResource(
                        android.R.layout.simple_spinner_dropdown_item);

                // With kind 3 the districts replace the state list inside statelayout. With kind 2
                // they go to the separate district spinner, and the state list stays as it is.
                if (spinnerType.getSelectedItemPosition()==3) {
                    spinnerState.setAdapter(disAdapter);
                    statelayout.setVisibility(View.VISIBLE);
                }
                if (spinnerType.getSelectedItemPosition()==2) {
                    spinnerDis.setAdapter(disAdapter);
                    dislayout.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // A failed request leaves disnum and the district lists as they were and only
                // tells the user.
                mainActivity.dialog.hide();
                Toast.makeText(context, "Request failed, please try again", Toast.LENGTH_LONG).show();
            }
        });
    }
}
