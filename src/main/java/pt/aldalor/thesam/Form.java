/*
 * Collects a name, email and question and hands them to an email app. On creation it picks the
 * navigation-bar title, a string resource unless an INFO_THEME argument is given. It prefills name
 * and email from stored user data when REGISTADO is true, and binds submit to checkForm and the
 * title bar to back navigation. checkForm validates the trimmed fields and then either launches a
 * mail chooser addressed to the MAIL_CONTACTO preference or shows an error dialog.
 */
package pt.aldalor.thesam;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import pt.aldalor.thesam.zcustoms.Utils;

public class Form extends Fragment {

    private SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.form, container, false);

        preferences = App.getInstance().getPreferences();

        String theme = getString(R.string.menu_sugestao);

        // When arguments exist but lack INFO_THEME, getString returns null and that replaces the
        // resource title.
        if (getArguments() != null)
            theme = getArguments().getString("INFO_THEME");

        Utils.navigationBar(v, theme, this.getActivity());

        // Only registered users get prefilled fields; they stay editable, so submitted values may
        // differ from the stored ones.
        if (preferences.getBoolean("REGISTADO",false)) {
            EditText nameEdit = (EditText) v.findViewById(R.id.name);
            EditText emailEdit = (EditText) v.findViewById(R.id.email);

            nameEdit.setText(preferences.getString("MYUSERNAME","") );
            emailEdit.setText(preferences.getString("MYUSEREMAIL","") );
        }

        v.findViewById(R.id.submit_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkForm(v);
            }
        });

        v.findViewById(R.id.titlenavigationBar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        return v;
    }

    /**
     * Takes the root view so it can look the inputs up again; values are read at click time, not
     * cached.
     */
    private void checkForm(View v) {

        EditText nameEdit = (EditText) v.findViewById(R.id.name);
        EditText emailEdit = (EditText) v.findViewById(R.id.email);
        EditText questionEdit = (EditText) v.findViewById(R.id.question);

        String name = nameEdit.getText().toString().trim();
        String email = emailEdit.getText().toString().trim();
        String question = questionEdit.getText().toString().trim();

        if (!TextUtils.isEmpty(name) &&
                !TextUtils.isEmpty(email) &&
                !TextUtils.isEmpty(question) &&
                Patterns.EMAIL_ADDRESS.matcher(email).matches()) {

            Intent i = new Intent(Intent.ACTION_SENDTO);
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - Perguntas");
            // The name is checked for presence, but only the email and question go into the body.
            i.putExtra(Intent.EXTRA_TEXT, "Email para ser contactado:\n" + email + "\n\nPergunta:\n" + question);
            i.setType("message/rfc822");

            // Falls back to a built-in address when no MAIL_CONTACTO value is stored.
            i.setData(Uri.parse("mailto:"+preferences.getString("MAIL_CONTACTO","info@contact.example")));


            // HIDE THE KEYBOARD
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Hides the keyboard while the form's window still has focus, before the chooser takes
            // over.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            try {
                startActivity(Intent.createChooser(i, getString(R.string.info_mail_chooser)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), getString(R.string.compatible_apps), Toast.LENGTH_SHORT).show();
            }


        } else {
            Utils.showDialog(getActivity(), getString(R.string.questions_submission), Utils.DO_NOTHING);
        }
    }
}
