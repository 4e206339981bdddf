/*
 * Builds a questionnaire from locally stored rows and posts the user's star ratings. showPerguntas
 * loads the rows and inflates one row view per question, keeping perguntas and ratings aligned by
 * index. submeter picks the indexes with at least one star, sends one request per answer and
 * counts the replies down in pendentes. Only when the last reply arrives is the progress dialog
 * dismissed and a single success or error dialog shown. falhou is sticky across the replies of one
 * submission.
 */
package pt.aldalor.thesam;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.List;

import pt.aldalor.thesam.bd.BDHelper;
import pt.aldalor.thesam.bd.ItemInfo;
import pt.aldalor.thesam.services.BackOffice;
import pt.aldalor.thesam.zcustoms.Utils;

/**
 * Rating screen: shows the questions synced under the rating theme, each with a star rating, and
 * sends the rated ones to the back office.
 */
public class Avaliacao extends Fragment {

    /**
     * Root view kept so showPerguntas can look up the empty-state text and the submit button after
     * inflation.
     */
    private View v;
    private BDHelper db;
    private BackOffice BO;
    private LinearLayout perguntasLayout;
    /**
     * perguntas.get(i) and ratings.get(i) always describe the same question; both lists are
     * rebuilt together in showPerguntas.
     */
    private List<ItemInfo> perguntas = new ArrayList<>();
    private List<RatingBar> ratings = new ArrayList<>();
    private ProgressDialog progress;
    /**
     * Number of answer requests still awaiting a reply; reset for each submission.
     */
    private int pendentes;
    /**
     * Becomes true if any reply in the current submission reports an error, and stays true until
     * the next submission.
     */
    private boolean falhou;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.avaliacao, container, false);
        Utils.navigationBar(v, getString(R.string.menu_avaliacao), getActivity());

        db = BDHelper.getHelper();
        BO = App.getInstance().getBO();
        perguntasLayout = (LinearLayout) v.findViewById(R.id.avaliacao_perguntas);
        v.findViewById(R.id.submit_bt).setOnClickListener(view -> submeter());

        // The questions are the rows MainActivity syncs under the rating theme.
        showPerguntas();

        return v;
    }

    private void showPerguntas() {
        // The lookup key is the text of the rating string resource, so it has to equal the value
        // the rows were stored under.
        perguntas = db.getInfo(getString(R.string.avaliacao));
        // Both the list and the layout are cleared first; stale bars left in ratings would shift
        // the indexes away from perguntas.
        ratings.clear();
        perguntasLayout.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (ItemInfo pergunta : perguntas) {
            // attachToRoot is false so the row gets layout parameters from the parent without
            // being added twice; addView below attaches it.
            View row = inflater.inflate(R.layout.row_avaliacao, perguntasLayout, false);
            ((TextView) row.findViewById(R.id.avaliacao_pergunta)).setText(pergunta.getTitle());
            ratings.add((RatingBar) row.findViewById(R.id.avaliacao_rating));
            perguntasLayout.addView(row);
        }

        // With no questions, the empty-state message shows and the submit button is hidden, so
        // submeter cannot run on an empty list.
        v.findViewById(R.id.no_content_available).setVisibility(perguntas.isEmpty() ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.submit_bt).setVisibility(perguntas.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Sends one answer per rated question: the question id, its text and the number of stars.
     */
    private void submeter() {
        List<Integer> respondidas = new ArrayList<>();
        for (int i = 0; i < ratings.size(); i++) {
            // A RatingBar at 0 is treated as unanswered and is not sent.
            if (ratings.get(i).getRating() > 0) {
                respondidas.add(i);
            }
        }
        // Nothing rated: the user is prompted and no request or progress dialog is started.
        if (respondidas.isEmpty()) {
            Utils.showDialog(getActivity(), getString(R.string.fill_form), Utils.DO_NOTHING);
            return;
        }

        progress = new ProgressDialog(getActivity());
        progress.setIndeterminate(true);
        // Not cancelable, so the user cannot dismiss it while replies are still outstanding.
        progress.setCancelable(false);
        progress.show();
        // Called after show() because the dialog builds its own content when it is first shown and
        // would replace a view set earlier.
        progress.setContentView(R.layout.wait);

        // E.g. three rated questions give pendentes = 3; the third reply brings it to 0 and shows
        // the result, and if any of the three replies was non-null, the error dialog appears even
        // though the others succeeded.
        pendentes = respondidas.size();
        falhou = false;
        Response.Listener listener = response -> {
            // Success comes as null; anything else is an error text.
            if (response != null) {
                falhou = true;
            }
            pendentes--;
            if (pendentes == 0) {
                progress.dismiss();
                // The fragment may have been detached while waiting; getActivity() would then be
                // null, so no result dialog is shown.
                if (!isAdded()) {
                    return;
                }
                if (falhou) {
                    Utils.showDialog(getActivity(), getString(R.string.error_message), Utils.DO_NOTHING);
                } else {
                    Utils.showDialog(getActivity(), getString(R.string.avaliacao_enviada), Utils.BACK_WITH_OK);
                }
            }
        };
        for (int i : respondidas) {
            ItemInfo pergunta = perguntas.get(i);
            // The (int) cast drops any fraction of the rating, e.g. 3.5 stars is sent as "3".
            BO.postAnswerEventInfo(pergunta.getTheme(), pergunta.getId(), pergunta.getTitle(),
                    String.valueOf((int) ratings.get(i).getRating()), listener);
        }
    }
}
