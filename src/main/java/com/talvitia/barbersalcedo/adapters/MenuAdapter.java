/*
 * Fills menu rows from a list of MenuItem: getView inflates the given layout for every row and
 * sets its title, subtitle and icon. getItemId takes each row's id from the MenuItem itself rather
 * than from its position.
 */
package com.talvitia.barbersalcedo.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvitia.barbersalcedo.R;
import com.talvitia.barbersalcedo.util.MenuItem;

import java.util.List;

public class MenuAdapter extends ArrayAdapter<MenuItem> {
    private Context context;
    private int layoutRes;
    /**
     * The same list is passed to the ArrayAdapter superclass, so both read the same items.
     */
    private List<MenuItem> items;

    public MenuAdapter(Context c, int resource, List<MenuItem> objects) {
        super(c, resource, objects);
        this.context = c;
        this.layoutRes = resource;
        this.items = objects;
    }

    /**
     * Returns the item's own id, which reaches click listeners as their id argument.
     */
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @SuppressLint("ViewHolder")
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is never used; the annotation keeps
        // lint from flagging this. The layout must contain titulo, subtitulo and icono_elemento.
        View row = View.inflate(context, layoutRes, null);

        TextView title = (TextView) row.findViewById(R.id.titulo);
        TextView subtitle = (TextView) row.findViewById(R.id.subtitulo);
        ImageView icon = (ImageView) row.findViewById(R.id.icono_elemento);
        MenuItem item = items.get(position);

        title.setText(item.getTitle());
        subtitle.setText(item.getSubtitle());
        icon.setImageResource(item.getIconRes());

        return row;
    }
}
