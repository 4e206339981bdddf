/*
 * Fragment showing three direction options plus the navigation bar. One button opens the map
 * through Utils.startMap, and one replaces the screen with a ComoChegar fragment through
 * MainActivity.performTransaction. The third opens the augmented reality map through
 * Utils.startMapAR. Both map launches receive this fragment, and permission results delivered back
 * to it are handled in onRequestPermissionsResult.
 */
package pt.aldalor.thesam.map;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.zcustoms.Utils;

import timber.log.Timber;

/**
 * Fragment with the directions options: open the map, show how to get there
 * or open the augmented reality map.
 */
public class Localizacao extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View v;
        // attachToRoot is false because the fragment returns the view and the framework adds it to
        // the container.
        v = inflater.inflate(R.layout.localizacao, container, false);

        v.findViewById(R.id.call_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.startMap(Localizacao.this);
            }
        });

        // Requires the hosting Activity to be a MainActivity, since getActivity() is cast
        // directly.
        v.findViewById(R.id.email_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).performTransaction(new ComoChegar());
            }
        });

        v.findViewById(R.id.facebook_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.startMapAR(Localizacao.this);
            }
        });

        //Strings from the nav bar
        Utils.navigationBar(v, "INDICAÇÕES", getActivity());

        return v;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        Timber.e("requestCode " + requestCode);
        // Only when Utils.checkGrantedPermissions accepts the grant results is the launch matching
        // the request code called. Any other code is ignored, and a refusal shows the access
        // denied toast.
        if (Utils.checkGrantedPermissions(grantResults)) {
            switch (requestCode) {
                case Utils.LOCATION_PERMISSIONS:
                    Utils.startMap(this);
                    break;
                case Utils.AR_PERMISSIONS:
                    Utils.startMapAR(this);
                    break;
                default:
                    break;
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.acess_denied), Toast.LENGTH_SHORT).show();
        }

    }
}
