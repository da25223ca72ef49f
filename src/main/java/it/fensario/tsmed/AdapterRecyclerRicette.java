package it.fensario.tsmed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class AdapterRecyclerRicette extends RecyclerView.Adapter<AdapterRecyclerRicette.ViewHolder>

{
    private List<ResponseInterrogaNreUtilizzati.Ricetta> ListaRicette;
    public Context context;
    ViewHolder viewHolder ;
    int lastPosition=-1;


    public class ViewHolder  extends RecyclerView.ViewHolder{
        public TextView txtHeader;
        public TextView txtFooter;
        public ImageView icona;
        public ViewHolder(View v) {
            super(v);
            txtHeader = v.findViewById(R.id.firstLine);
            txtFooter = v.findViewById(R.id.secondLine);
            icona=v.findViewById(R.id.icon);
        }

    }


    public void add(int position, String item) {
        ResponseInterrogaNreUtilizzati.Ricetta ricetta = new ResponseInterrogaNreUtilizzati.Ricetta();
        ricetta.nre = item;
        ListaRicette.add(position, ricetta);
        notifyItemInserted(position);
    }

    public void remove(String item) {
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public AdapterRecyclerRicette(List<ResponseInterrogaNreUtilizzati.Ricetta> ricette,Context c) {
        ListaRicette = ricette;
        context=c;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.list_cardview_ricetta, parent, false);

        return new ViewHolder(itemView);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        ResponseInterrogaNreUtilizzati.Ricetta ricetta=ListaRicette.get(position);
        holder.txtHeader.setText(ricetta.nre);
        holder.txtFooter.setText(ricetta.dataCompilazioneRicetta);
        if (ricetta.filepdf !=null){
            holder.icona.setImageResource(R.drawable.ricettapdf);
        }else {
            holder.icona.setImageResource(R.drawable.ricetta2);
        }
        if (position > lastPosition){
            Animation animation=AnimationUtils.loadAnimation(context,R.anim.up_from_bottom);
            holder.itemView.startAnimation(animation);
            lastPosition=position;
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return ListaRicette.size();
    }
}
