/*
 * Builds an alert dialog for one rune number read from the arguments. The dialog shows its English
 * title, a local title only under a Russian default locale, scrollable text and a formula image,
 * all taken from App.db.
 */
package ru.evtevo.magicrunes.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import ru.evtevo.magicrunes.App;
import ru.evtevo.magicrunes.R;
import ru.evtevo.magicrunes.models.Formula;
import ru.evtevo.magicrunes.utils.Utils;
import ru.evtevo.magicrunes.views.FormulaImage;

public class RuneTextDialogFragment extends DialogFragment {

    private int rune;

    /**
     * Must be called before the dialog is shown. The rune is kept in the arguments too, so a dialog
     * the system recreates, after a rotation, shows the same rune.
     */
    public RuneTextDialogFragment setRune(int rune) {
        this.rune = rune;
        Bundle arguments = new Bundle();
        arguments.putInt("rune", rune);
        setArguments(arguments);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reads the arguments, not the field, because a recreated dialog starts with the field at
        // 0.
        rune = getArguments().getInt("rune");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_rune_text, null);

        ((TextView) layout.findViewById(R.id.title)).setText(App.db.getRuneEnglishTitle(rune));
        // A default locale of "ru_RU" starts with "ru" and shows the second title. "en_US" hides
        // that view entirely.
        if (Locale.getDefault().toString().startsWith("ru")) {
            ((TextView) layout.findViewById(R.id.desc)).setText(App.db.getRuneTitle(rune));
        } else {
            layout.findViewById(R.id.desc).setVisibility(View.GONE);
        }
        ((TextView) layout.findViewById(R.id.text)).setText(App.db.getRuneText(rune));
        ((TextView) layout.findViewById(R.id.text)).setMovementMethod(new ScrollingMovementMethod());
        FormulaImage formulaImage = (FormulaImage) layout.findViewById(R.id.formula);
        formulaImage.setFormula(getActivity(), Formula.runeTextFormula(rune));
        formulaImage.setSize(Utils.pixels(getActivity(), 70));

        builder.setView(layout).setNeutralButton(R.string.close,
                new DialogInterface.OnClickListener() {
                    // Empty on purpose: a neutral AlertDialog button dismisses the dialog by
                    // itself.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }
        );
        return builder.create();
    }
}
