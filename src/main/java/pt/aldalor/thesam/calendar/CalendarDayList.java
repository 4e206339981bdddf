/*
 * Shows a day picker for one of two programmes and opens CalendarMain for the chosen day. The
 * "TAG" argument picks the title and theme: "SPN" selects the SPN programme and any other value
 * selects the APEDT one. Each of the three buttons writes its own day into one shared Bundle,
 * which also holds the theme and tag, and passes it to MainActivity as the next fragment.
 */
package pt.aldalor.thesam.calendar;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.zcustoms.Utils;

public class CalendarDayList extends Fragment {

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.pre_calendar_day, container, false);

    // Arguments must hold "TAG"; a missing Bundle or key fails here.
    String tag = getArguments().getString("TAG");
    String theme;
    if (tag.equals("SPN")) {
      Utils.navigationBar(v, "PROGRAMA SPN", getActivity());
      theme = getString(R.string.programa_spn);
    } else {
      Utils.navigationBar(v, "PROGRAMA APEDT", getActivity());
      theme = getString(R.string.programa_apedt);
    }

    // The same Bundle object goes to every CalendarMain opened from this screen, and each click
    // overwrites SelectedDay before passing it on.
    final Bundle bundle = new Bundle();
    bundle.putString("INFO_THEME", theme);
    bundle.putString("TAG", tag);

    v.findViewById(R.id.button0).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        bundle.putString("SelectedDay", "06/04");
        final Fragment frag = new CalendarMain();
        frag.setArguments(bundle);
        ((MainActivity) CalendarDayList.this.getActivity()).performTransaction(frag);
      }
    });

    v.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        bundle.putString("SelectedDay", "07/04");
        final Fragment frag = new CalendarMain();
        frag.setArguments(bundle);
        ((MainActivity) CalendarDayList.this.getActivity()).performTransaction(frag);
      }
    });
    v.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        bundle.putString("SelectedDay", "08/04");
        final Fragment frag = new CalendarMain();
        frag.setArguments(bundle);
        ((MainActivity) CalendarDayList.this.getActivity()).performTransaction(frag);
      }
    });

    return v;
  }
}
