/*
 * Shows one user's profile by reading the "nome", "empresa", "cargo", "foto", "email" and
 * "telefone" strings from the argument Bundle that Networking.onListItemClick fills. It puts them
 * into labelled text fields and loads the photo with rounded corners. The fragment must be created
 * with those arguments: if getArguments returned null, the first getString would throw
 * NullPointerException.
 */
package pt.aldalor.thesam.login;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import pt.aldalor.thesam.R;
import pt.aldalor.thesam.zcustoms.Utils;

public class UserDetail extends Fragment {

    public UserDetail() { }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_detail, container, false);

        // Same loader setup and rounding options as the list rows, so the photo is drawn the same
        // way on both screens.
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));

        DisplayImageOptions optionsRounded = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(50))
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        Bundle bundle = getArguments();
        String nameS = bundle.getString("nome");
        String empresaS = bundle.getString("empresa");
        String cargoS = bundle.getString("cargo");
        String fotoS = bundle.getString("foto");
        String emailS = bundle.getString("email");
        String telefoneS = bundle.getString("telefone");

        TextView username = (TextView)view.findViewById(R.id.username);
        username.setText(nameS);
        TextView usernameLabel = (TextView)view.findViewById(R.id.usernameLabel);
        // Each label is made bold by reapplying a typeface with Typeface.BOLD; the empresa and
        // cargo labels use usernameLabel's typeface as their base.
        usernameLabel.setTypeface(usernameLabel.getTypeface(), Typeface.BOLD);

        // Empresa, cargo and telefone are only written when present and not the text "null", which
        // a JSON null turns into. Otherwise the field keeps the text from its layout. Name and
        // email are written as given, even when null.
        TextView empresa = (TextView)view.findViewById(R.id.empresa);
        if(empresaS != null && !empresaS.equals("null")) {
            empresa.setText(empresaS);
        }
        TextView empresaLabel = (TextView)view.findViewById(R.id.empresaLabel);
        empresaLabel.setTypeface(usernameLabel.getTypeface(), Typeface.BOLD);

        TextView cargo = (TextView)view.findViewById(R.id.cargo);
        if(cargoS != null && !cargoS.equals("null")) {
            cargo.setText(cargoS);
        }
        TextView cargoLabel = (TextView)view.findViewById(R.id.cargoLabel);
        cargoLabel.setTypeface(usernameLabel.getTypeface(), Typeface.BOLD);

        TextView userEmail = (TextView)view.findViewById(R.id.email);
        userEmail.setText(emailS);
        TextView userEmailLabel = (TextView)view.findViewById(R.id.emailLabel);
        userEmailLabel.setTypeface(userEmailLabel.getTypeface(), Typeface.BOLD);

        TextView phoneNumber = (TextView)view.findViewById(R.id.phoneNumber);
        if(telefoneS != null && !telefoneS.equals("null")) {
            phoneNumber.setText(telefoneS);
        }
        TextView phoneNumberLabel = (TextView)view.findViewById(R.id.phoneNumberLabel);
        phoneNumberLabel.setTypeface(phoneNumberLabel.getTypeface(), Typeface.BOLD);

        Utils.navigationBar(view, getString(R.string.menu_perfil), getActivity());

        ImageView userPhoto = (ImageView) view.findViewById(R.id.userphoto);
        // The photo loads asynchronously into the view after the rest of the screen is filled in.
        imageLoader.displayImage(fotoS, userPhoto, optionsRounded);

        return view;
    }
}
