/*
 * Translates between localized menu labels held in string resources and fixed identifiers used by
 * the back office, in both directions. Labels are resolved through the Context given at
 * construction, and any input that matches no known entry comes back unchanged.
 */
package pt.aldalor.thesam;

import android.content.Context;

public class ThemesName {
    /**
     * Labels are looked up from resources on every call rather than cached, so this must stay
     * valid for as long as the object is used.
     */
    private Context context;

    public ThemesName(Context c){
        context = c;
    }

    public String getBOName(String theme){
        // Branches are tested top to bottom and the first equal label wins. For example, the text
        // of R.string.menu_loja becomes "Loja". A null theme throws NullPointerException here.
        if (theme.equals(context.getString(R.string.menu_informacoes))) theme = "Informacoes";
        else if (theme.equals(context.getString(R.string.menu_contactos))) theme = "Contactos";
        else if (theme.equals(context.getString(R.string.menu_loja))) theme = "Loja";
        else if (theme.equals(context.getString(R.string.menu_parceiros))) theme = "Parceiros";
        else if (theme.equals(context.getString(R.string.menu_directorio))) theme = "Directorio";
        else if (theme.equals(context.getString(R.string.menu_area_surpresa)))theme = "AreaSurpresa";
        else if (theme.equals(context.getString(R.string.participacao))) theme = "Participacao";
        else if (theme.equals(context.getString(R.string.galeria))) theme = "Galeria";
        else if (theme.equals(context.getString(R.string.biografias))) theme = "Biografias";
        else if (theme.equals(context.getString(R.string.avaliacao))) theme = "Avaliacao";
        else if (theme.equals(context.getString(R.string.apresentacoes))) theme = "Apresentacoes";
        else if (theme.equals(context.getString(R.string.avaliacao))) theme = "Questionario";
        else if (theme.equals(context.getString(R.string.artistas))) theme = "Artistas";

        return theme;
    }

    public String getThemeName(String boName){
        // A switch on a String throws on null. Identifiers without a case fall through and are
        // returned as passed.
        switch (boName){
            case "Informacoes": boName = context.getString(R.string.menu_informacoes); break;
            case "Contactos": boName = context.getString(R.string.menu_contactos); break;
            case "Loja": boName = context.getString(R.string.menu_loja); break;
            case "Parceiros": boName = context.getString(R.string.menu_parceiros);break;
            case "Directorio": boName = context.getString(R.string.menu_directorio);break;
            case "Participacao": boName = context.getString(R.string.participacao);break;
            case "Galeria": boName = context.getString(R.string.galeria);break;
            case "Biografias": boName = context.getString(R.string.biografias);break;
            case "Avaliacao": boName = context.getString(R.string.avaliacao);break;
            case "Apresentacoes": boName = context.getString(R.string.apresentacoes);break;
        }
        return boName;
    }
}
