/*
 * Screen of five travel buttons. Each one looks up a stored ItemInfo by a fixed name through
 * BDHelper; if one is found it opens DetailFragment with that item's fields in a Bundle, and
 * otherwise it shows a toast. onCreateView inflates the layout into v, keeps the activity, wires
 * the buttons, asks BackOffice for updates under "ComoChegar" and sets the title bar. The five
 * handlers differ only in the name they look up and the letter they store under "ComoChegar".
 */
package pt.aldalor.thesam.map;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.sql.SQLException;

import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemInfo;
import pt.aldalor.thesam.lists.SmallRowsList.DetailFragment;
import pt.aldalor.thesam.services.BackOffice;
import pt.aldalor.thesam.zcustoms.Utils;

public class ComoChegar extends Fragment {

    /**
     * Root view that initButtons searches for the five buttons, so it must be inflated before
     * initButtons runs.
     */
    private View v;
    /**
     * Host activity kept for the click handlers, which cast it to MainActivity. Any other host
     * would throw ClassCastException on a tap that finds an item.
     */
    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.como_chegar, container, false);

        activity = getActivity();

        // The buttons are wired before the update request is sent, and the lookups run only on
        // tap, so each tap reads whatever the database holds at that moment.
        initButtons();

        // ir buscar conteudo editavel
        new BackOffice(getActivity()).getUpdatesAndDeletesInfo("true", "ComoChegar", 0, 20, null);

        Utils.navigationBar(v, getString(R.string.info_como_chegar), getActivity());

        return v;
    }

    /**
     * All five handlers share one flow: look up by theme, fill the Bundle, then open
     * DetailFragment or show a toast. A lookup that throws SQLException is logged and treated like
     * a missing row, so both cases end in the toast.
     */
    private void initButtons() {
        v.findViewById(R.id.pe).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The theme is both the key given to getInfoByName and the "theme" value passed
                // on, so it must match the name the database stores.
                String theme = "A PÉ";
                Bundle bundle = new Bundle();

                ItemInfo item = null;
                try {
                    item = BDHelper.getHelper().getInfoByName(theme);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // The fragment is created before the lookup result is checked and is dropped when
                // nothing is found.
                Fragment frag = new DetailFragment();

                if(item != null) {
                    // All five handlers write the same key set; changing a key or adding one means
                    // changing every copy.
                    bundle.putString("id", item.getId());
                    bundle.putString("title", item.getTitle());
                    bundle.putString("theme", theme);
                    bundle.putString("description", item.getDescription());
                    bundle.putString("url", item.getUrl());
                    bundle.putString("imageLink", item.getImageLink());
                    bundle.putString("option_1", item.getOption_1());
                    bundle.putString("option_2", item.getOption_2());
                    bundle.putString("option_3", item.getOption_3());
                    bundle.putString("option_4", item.getOption_4());
                    // The "ComoChegar" value marks which button opened the detail: "w" for pe, "d"
                    // for carro, and "r" for metro, autocarro and comboio.
                    bundle.putString("ComoChegar", "w");

                    frag.setArguments(bundle);

                    ((MainActivity)activity).performTransaction(frag);
                } else {
                    // Shown both when no row is found and when the query failed.
                    Toast.makeText(getActivity(), "Sem informação.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        v.findViewById(R.id.carro).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Same flow as the pe handler, with "DE CARRO" as the key and "d" as the marker.
                String theme = "DE CARRO";
                Bundle bundle = new Bundle();

                ItemInfo item = null;
                try {
                    item = BDHelper.getHelper().getInfoByName(theme);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                Fragment frag = new DetailFragment();

                if(item != null) {
                    bundle.putString("id", item.getId());
                    bundle.putString("title", item.getTitle());
                    bundle.putString("theme", theme);
                    bundle.putString("description", item.getDescription());
                    bundle.putString("url", item.getUrl());
                    bundle.putString("imageLink", item.getImageLink());
                    bundle.putString("option_1", item.getOption_1());
                    bundle.putString("option_2", item.getOption_2());
                    bundle.putString("option_3", item.getOption_3());
                    bundle.putString("option_4", item.getOption_4());
                    bundle.putString("ComoChegar", "d");

                    frag.setArguments(bundle);

                    ((MainActivity)activity).performTransaction(frag);
                } else {
                    Toast.makeText(getActivity(), "Sem informação.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        v.findViewById(R.id.metro).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Metro, autocarro and comboio all pass "r", so the "ComoChegar" value cannot tell
                // these three apart; only "theme" differs between them.
                String theme = "DE METRO";
                Bundle bundle = new Bundle();

                ItemInfo item = null;
                try {
                    item = BDHelper.getHelper().getInfoByName(theme);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                Fragment frag = new DetailFragment();

                if(item != null) {
                    bundle.putString("id", item.getId());
                    bundle.putString("title", item.getTitle());
                    bundle.putString("theme", theme);
                    bundle.putString("description", item.getDescription());
                    bundle.putString("url", item.getUrl());
                    bundle.putString("imageLink", item.getImageLink());
                    bundle.putString("option_1", item.getOption_1());
                    bundle.putString("option_2", item.getOption_2());
                    bundle.putString("option_3", item.getOption_3());
                    bundle.putString("option_4", item.getOption_4());
                    bundle.putString("ComoChegar", "r");

                    frag.setArguments(bundle);

                    ((MainActivity)activity).performTransaction(frag);
                } else {
                    Toast.makeText(getActivity(), "Sem informação.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        v.findViewById(R.id.autocarro).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Same as the metro handler except for the key "DE AUTOCARRO".
                String theme = "DE AUTOCARRO";
                Bundle bundle = new Bundle();

                ItemInfo item = null;
                try {
                    item = BDHelper.getHelper().getInfoByName(theme);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                Fragment frag = new DetailFragment();

                if(item != null) {
                    bundle.putString("id", item.getId());
                    bundle.putString("title", item.getTitle());
                    bundle.putString("theme", theme);
                    bundle.putString("description", item.getDescription());
                    bundle.putString("url", item.getUrl());
                    bundle.putString("imageLink", item.getImageLink());
                    bundle.putString("option_1", item.getOption_1());
                    bundle.putString("option_2", item.getOption_2());
                    bundle.putString("option_3", item.getOption_3());
                    bundle.putString("option_4", item.getOption_4());
                    bundle.putString("ComoChegar", "r");

                    frag.setArguments(bundle);

                    ((MainActivity)activity).performTransaction(frag);
                } else {
                    Toast.makeText(getActivity(), "Sem informação.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        v.findViewById(R.id.comboio).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Same as the metro handler except for the key "DE COMBOIO".
                String theme = "DE COMBOIO";
                Bundle bundle = new Bundle();

                ItemInfo item = null;
                try {
                    item = BDHelper.getHelper().getInfoByName(theme);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                Fragment frag = new DetailFragment();

                if(item != null) {
                    bundle.putString("id", item.getId());
                    bundle.putString("title", item.getTitle());
                    bundle.putString("theme", theme);
                    bundle.putString("description", item.getDescription());
                    bundle.putString("url", item.getUrl());
                    bundle.putString("imageLink", item.getImageLink());
                    bundle.putString("option_1", item.getOption_1());
                    bundle.putString("option_2", item.getOption_2());
                    bundle.putString("option_3", item.getOption_3());
                    bundle.putString("option_4", item.getOption_4());
                    bundle.putString("ComoChegar", "r");

                    frag.setArguments(bundle);

                    ((MainActivity)activity).performTransaction(frag);
                } else {
                    Toast.makeText(getActivity(), "Sem informação.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }





}
