/*
 * Shows a pre-registration form and turns it into an email. onCreateView inflates the layout,
 * styles the six field labels and wires the submit button to submitForm. submitForm reads the six
 * EditTexts from the same root view, stops at a dialog when any is empty or the email fails
 * isValidEmail, and otherwise opens a mail chooser with the fields as the body. When the chooser
 * returns with request code 321, onActivityResult presses back on the host activity. A granted
 * storage-permission result opens the system image picker.
 */
package pt.aldalor.thesam;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pt.aldalor.thesam.zcustoms.Utils;

import timber.log.Timber;

public class Registry extends Fragment {

    private Bitmap selectedPhoto;
    private ImageView photoPreview;
    private static int PICK_PHOTO = 1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container adds the returned view itself.
        final View rootView = inflater.inflate(R.layout.registry, container, false);

        Utils.navigationBar(rootView, "PRÉ-INSCRIÇÃO", getActivity());

        Utils.setBoldText((TextView)rootView.findViewById(R.id.nome));
        Utils.setBoldText((TextView)rootView.findViewById(R.id.especialidade));
        Utils.setBoldText((TextView)rootView.findViewById(R.id.ordem));
        Utils.setBoldText((TextView)rootView.findViewById(R.id.instituicao));
        Utils.setBoldText((TextView)rootView.findViewById(R.id.email));
        Utils.setBoldText((TextView)rootView.findViewById(R.id.telemovel));


        // The listener passes rootView so submitForm can find the EditTexts inside this layout.
        rootView.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm(rootView);
            }
        });

        return rootView;
    }

    private void openPhotoPicker() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        // The picked image comes back to onActivityResult under the PICK_PHOTO request code.
        startActivityForResult(photoPickerIntent, PICK_PHOTO);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, int[] grantResults) {
        Timber.e("requestCode "+requestCode);
        // The picker opens only when results exist, Utils.checkGrantedPermissions accepts them and
        // the request is the storage one; every other outcome shows the access-denied toast.
        if(grantResults != null && Utils.checkGrantedPermissions(grantResults) && requestCode == Utils.STORAGE_PERMISSIONS) {
            openPhotoPicker();
        } else {
            Toast.makeText(getActivity(),getString(R.string.acess_denied), Toast.LENGTH_SHORT).show();
        }
    }

    private void submitForm(View v) {

        String nome = ((EditText)v.findViewById(R.id.nomeEdit)).getText().toString();
        String especialidade = ((EditText)v.findViewById(R.id.especialidadeEdit)).getText().toString();
        String ordem = ((EditText)v.findViewById(R.id.ordemEdit)).getText().toString();
        String instituicao = ((EditText)v.findViewById(R.id.instituicaoEdit)).getText().toString();
        String email = ((EditText)v.findViewById(R.id.emailEdit)).getText().toString();
        String telemovel = ((EditText)v.findViewById(R.id.telemovelEdit)).getText().toString();

        // Fields holding only spaces pass this check, since isEmpty tests length alone; the email
        // format is checked only once all six are filled.
        if (nome.isEmpty() || especialidade.isEmpty() || ordem.isEmpty() || instituicao.isEmpty() || email.isEmpty() || telemovel.isEmpty()) {
            Utils.showDialog(getActivity(), getString(R.string.fill_form), Utils.DO_NOTHING);

        } else if(!isValidEmail(email)){
            Utils.showDialog(getActivity(), getString(R.string.invalid_email), Utils.DO_NOTHING);

        } else {
            String content = "Nome: " + nome + "\n" +
                    "Especialidade: " + especialidade + "\n" +
                    "Nº Ordem: " + ordem + "\n" +
                    "Instituição: " + instituicao + "\n" +
                    "Email: " + email + "\n" +
                    "Telemóvel: " + telemovel + "\n\n";

            SharedPreferences preferences = getActivity().getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
            // The recipient is the contact address stored under MAIL_CONTACTO, with a built-in
            // fallback when none is stored.
            String emailC = preferences.getString("MAIL_CONTACTO", "info@contact.example");

            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Pré-Inscrição " + getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, content);

            intent.setData(Uri.parse("mailto:" + emailC));

            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden before another app takes the screen.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            try {
                // Code 321 lets onActivityResult recognise the return from the chooser; if no
                // activity can handle it, a toast is shown.
                startActivityForResult(Intent.createChooser(intent, getString(R.string.info_mail_chooser)), 321);
            } catch(ActivityNotFoundException exception) {
                Toast.makeText(getActivity(), getString(R.string.compatible_apps), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("result", requestCode+", "+resultCode);
        // Any result for 321, whatever its resultCode, sends the user back.
        if (requestCode == 321) {
            getActivity().onBackPressed();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public boolean isValidEmail(String target) {
        String regex = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(target);
        return matcher.matches();
    }




}
