/*
 * Binds a list of Assistito records to card rows in a RecyclerView and filters them by surname
 * prefix. The constructor keeps the given list as the full source and starts the shown list empty,
 * so rows appear only after getFilter().filter(...) publishes; a null or empty query publishes
 * every entry. Each row offers a context menu of patient actions and a long-press listener that
 * records a one-based row number in position, which the host can read back through getPosition().
 * Rows animate in only when bound at a position beyond the furthest one bound so far.
 */
package it.fensario.tsmed;

import android.content.Context;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class AdapterRecyclerAssistiti extends RecyclerView.Adapter<AdapterRecyclerAssistiti.ViewHolder> implements Filterable

{
    /**
     * Rows currently shown; publishResults replaces the whole list, and getItemCount and
     * onBindViewHolder read it.
     */
    public List<Assistito> ListaAssistiti;
    public Context context;
    /**
     * Source list kept by reference, not copied, so changes the caller makes to it are picked up
     * at the next filter run.
     */
    private List<Assistito> ListaAssistitiFull;
    ViewHolder viewHolder ;
    /**
     * Starts at -1 so that position 0 also animates on its first bind.
     */
    int lastPosition=-1;
    private final static String TAG = "Gestione";
    /**
     * One-based row number written by the long-press listener.
     */
    private int position;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public class ViewHolder  extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public TextView txtHeader;
        public TextView txtFooter;
        public ImageView icona;
        public ViewHolder(View v) {
            super(v);
            txtHeader = v.findViewById(R.id.firstLine);
            txtFooter = v.findViewById(R.id.secondLine);
            icona=v.findViewById(R.id.icon);
            v.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
            MenuItem Detail = menu.add(0,R.id.ctx_menu_anagrafica_dettaglio,0,R.string.menu_anagrafica_dettaglio);
            MenuItem Farmaci = menu.add(0,R.id.ctx_anagrafica_crea_ric_farm,0,R.string.menu_anagrafica_crea_ric_farm);
            MenuItem Esami = menu.add(0,R.id.ctx_anagrafica_crea_ric_esami,0,R.string.menu_anagrafica_crea_ric_esami);
            MenuItem DichiarMalattia = menu.add(0,R.id.ctx_menu_anagrafica_crea_cert_malattia,0,R.string.menu_anagrafica_crea_cert_malattia);
            MenuItem RicercaRicette = menu.add(0,R.id.menu_anagrafica_ricercaRicette,0,R.string.menu_anagrafica_ricercaRicette);
            MenuItem Condividi = menu.add(0,R.id.ctx_menu_anagrafica_condividi,0,R.string.menu_anagrafica_condividi);
            MenuItem SuRubricaTel = menu.add(0,R.id.ctx_menu_anagrafica_SuRubricaTel,0,R.string.menu_anagrafica_SuRubricaTel);
            MenuItem Cancella = menu.add(0,R.id.ctx_menu_anagrafica_cancella,0,R.string.menu_anagrafica_cancella);
        }


    }


    public void add(int position, String item) {
        notifyItemInserted(position);
    }

    public void remove(String item) {
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public AdapterRecyclerAssistiti(List<Assistito> assistiti,Context c) {
        ListaAssistitiFull = assistiti;
        // The rows stay empty until a filter result is published.
        ListaAssistiti= new ArrayList<>();
        Log.i( TAG,"AdapterRecyclerAssistiti ListaAssistitiFull "+ ListaAssistitiFull.size() );
        Log.i( TAG,"AdapterRecyclerAssistiti ListaAssistiti "+ ListaAssistiti.size() );
        Log.i( TAG,"AdapterRecyclerAssistiti assistiti "+ assistiti.size() );
        context=c;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.list_cardviewitem_assistito, parent, false);




        return new ViewHolder(itemView);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(
            final ViewHolder holder, int position
    ) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        Assistito assistito=ListaAssistiti.get(position);

        // Header reads surname, comma, first name (for example "Rossi, Mario"); the footer is the
        // domicile town and street.
        holder.txtHeader.setText(assistito.Cognome +", " + assistito.Nome);
        holder.txtFooter.setText(assistito.Comune_Domicilio +", "+ assistito.Via_Domicilio );
        holder.icona.setImageResource(R.drawable.ic_person_white_24dp);

        // Scrolling back does not replay the animation: after positions 0 to 5 are bound,
        // lastPosition is 5, so rebinding position 3 skips it.
        if (position > lastPosition){
            Animation animation= AnimationUtils.loadAnimation(context,R.anim.up_from_bottom);
            holder.itemView.startAnimation(animation);
            lastPosition=position;
        }
        // A fresh listener is set on each bind, replacing the one left by the recycled holder; it
        // reads the holder's position at press time.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Stores the index plus one, so a press on the third row (index 2) stores 3.
                // Returning false lets the press carry on to the context menu.
                setPosition(holder.getPosition()+1);

                return false;
            }
        });

    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return ListaAssistiti.size();
    }

    @Override
    public Filter getFilter() {
        return filtroCognome;
    }
    /**
     * performFiltering builds a new list from ListaAssistitiFull, and publishResults swaps it in
     * as the shown rows.
     */
    private Filter filtroCognome =new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs off the main thread: the shown ListaAssistiti is left alone until publishResults.
            List<Assistito>FilteredList=new ArrayList<>();

            Log.i( TAG," Filtro ListaAssistitiFull "+ ListaAssistitiFull.size());

            if(constraint==null|| constraint.length()==0){
                FilteredList.addAll(ListaAssistitiFull);

            }
            else {
                //cerco il contraint
                String filterPattern = constraint.toString().toLowerCase().trim();
                for(Assistito item : ListaAssistitiFull){
                    if (item.Cognome.toLowerCase().startsWith(filterPattern)){
                        FilteredList.add(item);
                    }
                }

            }
            FilterResults results =new FilterResults();
            results.values=FilteredList;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread, and a full refresh is needed because the row set can change
            // arbitrarily.
            ListaAssistiti= (List<Assistito>) results.values;
            notifyDataSetChanged();
        }
    };

}
