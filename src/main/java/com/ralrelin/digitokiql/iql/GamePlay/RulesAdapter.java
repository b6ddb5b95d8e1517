/*
 * Feeds a list of rule strings into a list view and shows each one as a numbered row.
 */
package com.ralrelin.digitokiql.iql.GamePlay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralrelin.digitokiql.R;

import java.util.ArrayList;

public class RulesAdapter extends ArrayAdapter<String> {
    public ArrayList<String> rules;

    public RulesAdapter(Context context, ArrayList<String> rules) {
        super(context, R.layout.list_item_rules, rules);
        this.rules = rules;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.list_item_rules, parent, false);

        TextView textViewRules = rowView.findViewById(R.id.textView_rules);
        TextView textViewNumber = rowView.findViewById(R.id.numbers); // Get the TextView for the number

        // Set the rule number (position + 1 to start from 1, not 0)
        textViewNumber.setText(String.valueOf(position + 1));

        // Set the rule text
        textViewRules.setText(rules.get(position).trim());

        return rowView;
    }
}
