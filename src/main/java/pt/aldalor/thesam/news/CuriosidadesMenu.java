/*
 * Builds the Curiosidades menu screen: it inflates the layout, sets up the navigation bar with the
 * CURIOSIDADES title and wires three buttons. Each button builds a fresh DetailedList whose
 * arguments name the theme Curiosidades and one subcategory. It then hands that fragment to
 * MainActivity.performTransaction, so the host activity must be a MainActivity.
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

/**
 * Esta calsse inicializa o layout, para Curiosidades e permite
 * que seja ativado um "onClick" para cada uma das Sub-cateogrioas.
 *      - Lifestyle
 *      - Nutricao
 *      - Inspiracoes
 */
public class CuriosidadesMenu extends Fragment{

    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View v = inflater.inflate(R.layout.curiosidades_menu, container, false);

        // Kept in a field so the click listeners, which run later, can cast it to MainActivity;
        // under any other host the cast throws ClassCastException.
        activity = getActivity();

        String theme = "CURIOSIDADES";

        // Inicializa a barra de Navegaçao para Curiosidades
        Utils.navigationBar(v, theme, getActivity());


        // The three ids must exist in curiosidades_menu, otherwise findViewById returns null and
        // setting the listener throws.
        Button lifestyle = (Button) v.findViewById(R.id.lifestyle);
        Button nutricao = (Button) v.findViewById(R.id.nutricao);
        Button inspiracoes = (Button) v.findViewById(R.id.inspiracoes);

        // Caso o botao LifeStyle seja precionado
        lifestyle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new bundle and fragment are made on every click, so repeated taps never share
                // arguments between DetailedList instances.
                Bundle bundle = new Bundle();
                Fragment frag = new DetailedList();

                bundle.putString("INFO_THEME", "Curiosidades");
                bundle.putString("SUBCATEGORY", "Lifestyle");
                // All three buttons set SUB to true together with SUBCATEGORY; the Noticias button
                // in NewsMenu sends neither key.
                bundle.putBoolean("SUB", true);

                frag.setArguments(bundle);
                ((MainActivity) activity).performTransaction(frag);

            }
        });

        // Caso o botao Nutricao seja precioando

        nutricao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle bundle = new Bundle();
                Fragment frag = new DetailedList();

                bundle.putString("INFO_THEME", "Curiosidades");
                // The subcategory is passed with its accented spelling, exactly as written here.
                bundle.putString("SUBCATEGORY", "Nutrição");
                bundle.putBoolean("SUB", true);

                frag.setArguments(bundle);
                ((MainActivity) activity).performTransaction(frag);

            }
        });

        // Caso o botao Inspiracoes seja precionado
        inspiracoes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle bundle = new Bundle();
                Fragment frag = new DetailedList();

                bundle.putString("INFO_THEME", "Curiosidades");
                bundle.putString("SUBCATEGORY", "Inspirações");
                bundle.putBoolean("SUB", true);

                frag.setArguments(bundle);
                ((MainActivity) activity).performTransaction(frag);

            }
        });

        return  v;
    }
    

}
