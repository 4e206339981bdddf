/*
 * Shows a directory menu whose three buttons each open the same list fragment, ViewPagerWithList,
 * sorted by a different DirectoryEnum value. onCreateView inflates the layout, wires the buttons,
 * reads the INFO_THEME argument into the theme field and draws the navigation bar with it. Each
 * click then forwards that theme plus an ORDER value in a new Bundle through
 * MainActivity.performTransaction, so the host activity must be a MainActivity and the fragment
 * must be created with arguments.
 */
package pt.aldalor.thesam;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import pt.aldalor.thesam.lists.SmallRowsList.ViewPagerWithList;
import pt.aldalor.thesam.zcustoms.Utils;

public class Directory extends Fragment{

    private Activity activity;
    private View v;
    private String theme;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.directory, container, false);
        activity = this.getActivity();

        // Wiring the listeners before theme is read still works, because the listeners read the
        // field only when clicked, and by then it holds the argument.
        initButtons();

        // getArguments() is dereferenced directly, so creating this fragment without a Bundle
        // throws here.
        theme = getArguments().getString("INFO_THEME");
        Utils.navigationBar(v, theme, activity);

        return v;
    }

    /**
     * Assumes each id belongs to a RelativeLayout in the inflated layout; any other view type
     * fails the cast.
     */
    private RelativeLayout getButton(int id) { return ((RelativeLayout) v.findViewById(id)); }

    private void initButtons() {
        getButton(R.id.button_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("INFO_THEME",theme);
                bundle.putSerializable("ORDER", DirectoryEnum.NAME);
                Fragment frag = new ViewPagerWithList();
                frag.setArguments(bundle);
                ((MainActivity)activity).performTransaction(frag);
            }
        });

        getButton(R.id.button_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("INFO_THEME",theme);
                bundle.putSerializable("ORDER", DirectoryEnum.AREA);
                Fragment frag = new ViewPagerWithList();
                frag.setArguments(bundle);
                ((MainActivity)activity).performTransaction(frag);
            }
        });

        getButton(R.id.button_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("INFO_THEME",theme);
                bundle.putSerializable("ORDER", DirectoryEnum.LOCATION);
                Fragment frag = new ViewPagerWithList();
                frag.setArguments(bundle);
                ((MainActivity)activity).performTransaction(frag);
            }
        });

    }

    /**
     * Sort keys passed under ORDER; the three constants match the three buttons one to one.
     */
    public enum DirectoryEnum {
        NAME,
        AREA,
        LOCATION
    }
}
