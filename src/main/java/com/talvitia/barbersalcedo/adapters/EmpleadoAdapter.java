/*
 * Shows each employee as a single row with its name. getView reuses recycled rows and keeps their
 * TextView in a ViewHolder set as the row's tag, so findViewById runs only when a row is first
 * inflated.
 */
package com.talvitia.barbersalcedo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvitia.barbersalcedo.R;
import com.talvitia.barbersalcedo.model.Employee;

import java.util.ArrayList;

public class EmpleadoAdapter extends BaseAdapter {
    /**
     * The initial empty list is always replaced by the constructor argument, which is held by
     * reference and not copied.
     */
    private ArrayList<Employee> items = new ArrayList<>();
    private LayoutInflater inflater;

    public EmpleadoAdapter(Context context, ArrayList<Employee> items) {
        this.items = items;

        inflater = LayoutInflater.from(context);
    }

    public String getNombre(int position) {
        return items.get(position).name;
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Returns the employee's name, not the Employee object.
     */
    public Object getItem(int position) {
        return getNombre(position);
    }

    /**
     * Every row reports id 0, so item ids cannot tell rows apart.
     */
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // A new row is inflated and its holder attached only when the ListView has no view to
        // recycle; otherwise the holder is read back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.elemento_empleado, parent, false);

            holder = new ViewHolder();
            convertView.setTag(holder);

            holder.nombreView = (TextView) convertView.findViewById(R.id.tv_nombre_empleado);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.nombreView.setText(items.get(position).name);

        return convertView;
    }

    private class ViewHolder {
        TextView nombreView;
    }
}
