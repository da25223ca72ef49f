/*
 * Adapter that turns a list of Ricetta objects into list rows, each showing the prescription
 * number, compilation date, type and authentication code. Rows are recycled through a Holder
 * stored as the view tag, so findViewById runs only when a row is first inflated.
 */
package it.fensario.tsmed;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PanelAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    /**
     * Static, so each new adapter replaces the inflater shared by all instances.
     */
    private static LayoutInflater inflater = null;
    public ImageLoader imageLoader;
    List<ResponseInterrogaNreUtilizzati.Ricetta> dataList;

    public PanelAdapter(Activity a, List<ResponseInterrogaNreUtilizzati.Ricetta> d) {
        activity = a;
        dataList = d;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(activity.getApplicationContext());
    }

    public int getCount() {
        // The row count follows the caller's list, which is held by reference rather than copied.
        return dataList.size();
    }

    public Object getItem(int position) {
        // Returns the position itself, not the Ricetta; callers look the item up in their own
        // list.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public class Holder {
        TextView tvNRE;
        TextView tvdataCompilazioneRicetta;
        TextView tvTipo;
        TextView tvCodAut;
        ImageView img;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_row_ricetta, parent, false);
            holder = new Holder();
            holder.tvNRE = convertView.findViewById(R.id.title_nre);
            holder.tvdataCompilazioneRicetta = convertView.findViewById(R.id.dataprestazione);
            holder.tvTipo = convertView.findViewById(R.id.tipoprestazione);
            holder.tvCodAut = convertView.findViewById(R.id.codAutenticazione);

            convertView.setTag(holder);
        } else {
            // A recycled row already has its Holder, so only the four texts are reset below.
            holder = (Holder) convertView.getTag();
        }

        ResponseInterrogaNreUtilizzati.Ricetta r = dataList.get(position);

        holder.tvNRE.setText(r.nre);
        holder.tvdataCompilazioneRicetta.setText(r.dataCompilazioneRicetta);
        holder.tvTipo.setText(r.tipoPrescrizione);
        holder.tvCodAut.setText(r.codAutenticazione);

        return convertView;
    }


}
