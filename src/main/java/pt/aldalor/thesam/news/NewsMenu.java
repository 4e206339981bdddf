/*
 * Builds the DESTAQUES menu screen with two buttons that swap the shown fragment through
 * MainActivity.performTransaction, so the host must be a MainActivity. Noticias opens a
 * DetailedList for the Noticias theme, and Curiosidades opens the CuriosidadesMenu, which offers
 * its own subcategory buttons.
 */
package pt.aldalor.thesam.news;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.lists.DetailedList;
import pt.aldalor.thesam.zcustoms.Utils;

/*Esta calsse é usada principalmente para inicialização do menu
 * "Noticias" e "Curiosidades" e ativar os botoes quando precionado*/
public class NewsMenu extends Fragment{

    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View v = inflater.inflate(R.layout.news_menu, container, false);

        // Stored so the listeners, which run later, can cast it to MainActivity.
        activity = getActivity();

        String theme = "DESTAQUES";

        // Inicialização da barra de navegaçao
        Utils.navigationBar(v, theme, getActivity());

        Button noticias = (Button) v.findViewById(R.id.noticias);
        Button curiosidades = (Button) v.findViewById(R.id.curiosidades);


       //Caso seja precionado o butao "noticias"
        noticias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle bundle = new Bundle();
                Fragment frag = new DetailedList();

                // Only INFO_THEME is set here; the Curiosidades subcategories add SUBCATEGORY and
                // SUB themselves in CuriosidadesMenu.
                bundle.putString("INFO_THEME", "Noticias");
                frag.setArguments(bundle);
                ((MainActivity) activity).performTransaction(frag);

            }
        });

       //Caso seja precionado o botao "curiosidades"
        curiosidades.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Bundle bundle = new Bundle();
                // CuriosidadesMenu gets no arguments, since it builds its DetailedList bundles in
                // its own click handlers.
                Fragment frag = new CuriosidadesMenu();

                ((MainActivity) activity).performTransaction(frag);

            }
        });

        return  v;
    }


}
