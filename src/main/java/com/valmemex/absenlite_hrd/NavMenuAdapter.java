/*
 * Supplies the rows of a navigation menu list. Each row inflates nav_menu_item and shows the menu
 * string at its position, with an icon chosen by that position.
 */
package com.valmemex.absenlite_hrd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class NavMenuAdapter extends ArrayAdapter<String> {

    public NavMenuAdapter(Context context, ArrayList<String> menuItems) {
        // Layout id 0 is passed because getView inflates its own row layout and never uses
        // ArrayAdapter's default one.
        super(context, 0, menuItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list offers one; only a null convertView is inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.nav_menu_item, parent, false);
        }

        ImageView icon = convertView.findViewById(R.id.iconNav);
        TextView title = convertView.findViewById(R.id.textNav);

        // Icons are tied to positions 0 to 4, so the order of the menu strings must match them. A
        // position above 4 sets neither icon nor title, so the row keeps whatever the reused or
        // freshly inflated view already shows.
        switch (position){
            case 0:
                icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_bxs_group));
                title.setText(getItem(position));
                break;
            case 1:
                icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_bx_timer));
                title.setText(getItem(position));
                break;
            case 2:
                icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_bxs_file));
                title.setText(getItem(position));
                break;
            case 3:
                icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_bxs_archive));
                title.setText(getItem(position));
                break;
            case 4:
                icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_bxs_cog));
                title.setText(getItem(position));
                break;
        }

        return convertView;
    }
}
