/*
 * Shows each service as one multi-line text row built from its name, price and minutes. It reads
 * the list handed over by ServiciosActivity and caches the row's TextView in a ViewHolder tag so
 * recycled rows skip findViewById.
 */
package com.talvitia.barbersalcedo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvitia.barbersalcedo.R;
import com.talvitia.barbersalcedo.model.ServiceItem;

import java.util.ArrayList;

public class ServicioAdapter extends BaseAdapter {
    private ArrayList<ServiceItem> servicios = new ArrayList<>();
    private LayoutInflater inflater;

    public ServicioAdapter(Context context, ArrayList<ServiceItem> servicios) {
        // This is the exact list instance the activity held at construction. When the activity
        // later assigns a new list, this adapter keeps the old one, which is why the activity
        // installs a new adapter.
        this.servicios = servicios;

        inflater = LayoutInflater.from(context);
    }

    public String getNombre(int position) {
        return servicios.get(position).name;
    }

    public int getCount() {
        return servicios.size();
    }

    /**
     * Returns the service name string, not the ServiceItem.
     */
    public Object getItem(int position) {
        return getNombre(position);
    }

    public long getItemId(int position) {
        // All rows report id 0.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.elemento_servicio, parent, false);

            holder = new ViewHolder();
            convertView.setTag(holder);

            holder.nombreView = (TextView) convertView.findViewById(R.id.tv_nombre_servicio);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ServiceItem item = servicios.get(position);
        // A double price always prints with a decimal part, e.g. name "Corte", price 12 and 30
        // minutes give "Nombre: Corte\nPrecio: 12.0\nTiempo: 30 minutos".
        String text = "Nombre: " + item.name + "\nPrecio: " + item.price
                + "\nTiempo: " + item.minutes + " minutos";
        holder.nombreView.setText(text);

        return convertView;
    }

    private class ViewHolder {
        TextView nombreView;
    }
}
